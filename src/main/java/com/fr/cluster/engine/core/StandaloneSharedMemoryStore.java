/*
 * Single-process shared store: getMap returns a local StandaloneCacheMap named after this class,
 * created once for each instance.
 */
package com.fr.cluster.engine.core;

import com.fr.collections.api.FineMap;
import com.fr.collections.standalone.map.StandaloneCacheMap;

public class StandaloneSharedMemoryStore extends AbstractSharedMemoryStore {
    private FineMap<String, Object> map = new StandaloneCacheMap<String, Object>(StandaloneSharedMemoryStore.class.getName());


    @Override
    public FineMap<String, Object> getMap() {
        return map;
    }
}
