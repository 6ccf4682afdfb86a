package com.fr.collections.cluster.redis.pubsub;

/**
 * Hears the messages of one channel inside a hierarchical channel, without their prefix.
 */
public interface HierarchicalChannelListener {

    void onMessage(String message);
}
