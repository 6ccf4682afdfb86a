package com.fr.cluster.engine.core.lock;

import com.fr.cluster.lock.ClusterLock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The locks of a node that runs alone: one lock of this JVM per name.
 */
public class StandaloneLockFactory extends AbstractLockFactory {

    private static final StandaloneLockFactory INSTANCE = new StandaloneLockFactory();

    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<String, ClusterLock>();

    public static StandaloneLockFactory getInstance() {
        return INSTANCE;
    }

    private StandaloneLockFactory() {
    }

    @Override
    public ClusterLock get(String name) {
        return locks.computeIfAbsent(name, key -> new FineClusterLock(new ReentrantLock()));
    }
}
