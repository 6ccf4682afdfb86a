package com.fr.cluster.core;

/**
 * Memory of each node that every node can read.
 */
public interface MemberStore {

    /**
     * Clears what an earlier run of this node left.
     */
    void start();
}
