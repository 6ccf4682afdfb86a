package com.fr.cluster.core;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The shared memory of a node that runs alone: a local map, every key of which is this node's.
 */
public class EmptySharedMemoryStore implements SharedMemoryStore {

    private static final EmptySharedMemoryStore INSTANCE = new EmptySharedMemoryStore();

    private final Map<String, Object> map = new ConcurrentHashMap<String, Object>();

    public static EmptySharedMemoryStore getInstance() {
        return INSTANCE;
    }

    private EmptySharedMemoryStore() {
    }

    @Override
    public void start() {
    }

    @Override
    public void put(String key, Object value) {
        map.putIfAbsent(key, value);
    }

    @Override
    public boolean isSelf(String key) {
        return map.containsKey(key);
    }

    @Override
    public Set<String> getSelfKeys() {
        return new HashSet<String>(map.keySet());
    }
}
