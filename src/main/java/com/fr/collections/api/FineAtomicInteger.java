package com.fr.collections.api;

/**
 * An integer that may be shared by the nodes of a cluster.
 */
public interface FineAtomicInteger {

    int getAndDecrement();

    void set(int value);
}
