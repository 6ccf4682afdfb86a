package com.fr.cluster.core;

/**
 * A board on which each node publishes messages under keys, for every node to read.
 */
public interface MemberPublishCenter {

    /**
     * Publishes on this node's board for timeout milliseconds.
     */
    void publish(String key, String message, long timeout);

    void publish(String key, String message);

    void removeMessage(String key);

    /**
     * The message the member published under the key; null when there is none.
     */
    String getPublishMessage(String key, String memberId);

    void start();

    void stop();
}
