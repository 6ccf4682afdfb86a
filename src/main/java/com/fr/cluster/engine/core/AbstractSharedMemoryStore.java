/*
 * Keeps, beside the map a subclass supplies, the keys this node succeeded in putting, so ownership
 * is answered from memory rather than from the map.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.core.SharedMemoryStore;
import com.fr.collections.api.FineMap;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A shared memory store over one map. Alone, this node put every key it holds.
 */
public abstract class AbstractSharedMemoryStore implements SharedMemoryStore {

    private final Set<String> selfKeys = Collections.synchronizedSet(new HashSet<String>());

    public abstract FineMap<String, Object> getMap();

    @Override
    public void start() {
    }

    @Override
    public void put(String key, Object value) {
        // putIfAbsent gives null only when the key had no value, so a key that is already set, by
        // this node or another, is not claimed.
        if (getMap().putIfAbsent(key, value) == null) {
            selfKeys.add(key);
        }
    }

    @Override
    public boolean isSelf(String key) {
        return selfKeys.contains(key);
    }

    @Override
    public Set<String> getSelfKeys() {
        return new HashSet<String>(selfKeys);
    }
}
