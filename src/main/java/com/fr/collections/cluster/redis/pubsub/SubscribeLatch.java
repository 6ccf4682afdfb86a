package com.fr.collections.cluster.redis.pubsub;

import java.util.concurrent.Semaphore;

/**
 * A waiter whose messages give permits to its latch, which starts with none.
 */
public abstract class SubscribeLatch implements SubscribeItem {

    private final String id;
    private final Semaphore latch = new Semaphore(0);

    public SubscribeLatch(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Semaphore getLatch() {
        return latch;
    }

    @Override
    public abstract void onMessage(String message);
}
