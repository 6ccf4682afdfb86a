package com.fr.cluster.core;

import com.fr.cluster.engine.core.StandaloneSharedMemoryStore;

/**
 * The shared memory of a node that runs alone: the standalone store's local map.
 */
public class EmptySharedMemoryStore extends StandaloneSharedMemoryStore {

    private static final EmptySharedMemoryStore INSTANCE = new EmptySharedMemoryStore();

    public static EmptySharedMemoryStore getInstance() {
        return INSTANCE;
    }

    private EmptySharedMemoryStore() {
    }
}
