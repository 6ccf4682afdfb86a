package com.fr.collections.cluster.redis.pubsub;

/**
 * Hears the messages of one Redis channel.
 */
public interface SubscribeItem {

    void onMessage(String message);
}
