package com.fr.store.impl.redis.api;

/**
 * Hears the messages of the Redis channels it is subscribed to.
 */
public interface FineRedisPubSub {

    void onMessage(String channel, String message);
}
