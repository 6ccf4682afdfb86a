package com.fr.collections.cluster.redis.pubsub;

import java.util.concurrent.Semaphore;

/**
 * A thread waiting for a lock: each unlock message gives its latch a permit.
 */
public class LockPubSub implements HierarchicalChannelListener {

    public static final String unlockMessage = "unlock";

    private final Semaphore latch = new Semaphore(0);

    public Semaphore getLatch() {
        return latch;
    }

    @Override
    public void onMessage(String message) {
        if (unlockMessage.equals(message)) {
            latch.release();
        }
    }
}
