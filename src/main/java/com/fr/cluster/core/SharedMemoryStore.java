package com.fr.cluster.core;

import java.util.Set;

/**
 * One memory shared by the nodes, in which each node knows the keys it put.
 */
public interface SharedMemoryStore {

    /**
     * Removes what an earlier run of this node put.
     */
    void start();

    /**
     * Puts the value when the key has none, and records the key as this node's.
     */
    void put(String key, Object value);

    boolean isSelf(String key);

    Set<String> getSelfKeys();
}
