/*
 * Process-wide singleton holding two class-to-object maps, a local pool and a server pool. add
 * routes an object by its WorkRPCType: Simple to both maps, Server or Local to one. remove and
 * reset always act on both maps. Both maps are ConcurrentHashMaps, so lookups may run while
 * registrations change.
 */
package com.fr.workspace.engine.base;

import com.fr.workspace.pool.WorkRPCType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FineObjectPool {

    private static final FineObjectPool INSTANCE = new FineObjectPool();

    private final Map<Class, Object> localPool;
    private final Map<Class, Object> serverPool;

    public static FineObjectPool getInstance() {
        return INSTANCE;
    }

    private FineObjectPool() {
        localPool = new ConcurrentHashMap<Class, Object>();
        serverPool = new ConcurrentHashMap<Class, Object>();
    }

    public void add(Class<?> clazz, WorkRPCType type, Object object) {
        // Any null argument makes add a no-op, which also keeps nulls out of the
        // ConcurrentHashMaps that reject them.
        if (clazz == null || type == null || object == null) {
            return;
        }

        switch (type) {
            case Simple:
                localPool.put(clazz, object);
                serverPool.put(clazz, object);
                break;
            case Server:
                serverPool.put(clazz, object);
                break;
            case Local:
                localPool.put(clazz, object);
                break;
            // Any other type is dropped without notice.
            default:
                break;
        }
    }

    /**
     * Returns the live map rather than a copy; FineWorkspace reads it on each get.
     */
    public Map<Class, Object> getLocalPool() {
        return localPool;
    }

    public Map<Class, Object> getServerPool() {
        return serverPool;
    }

    /**
     * Removes the class from both maps, so callers need not remember which WorkRPCType it was
     * added with.
     */
    public void remove(Class<?> type) {
        if (type == null) {
            return;
        }

        localPool.remove(type);
        serverPool.remove(type);
    }

    public void reset() {
        localPool.clear();
        serverPool.clear();
    }
}
