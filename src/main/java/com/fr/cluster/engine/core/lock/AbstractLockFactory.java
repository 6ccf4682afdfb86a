/*
 * Turns class and instance lock keys into prefixed string names that subclasses resolve to locks;
 * here clear does nothing and dump returns null.
 */
package com.fr.cluster.engine.core.lock;

import com.fr.cluster.lock.ClusterLock;
import com.fr.cluster.lock.ClusterLockFactory;

/**
 * 封装锁 命名规则
 */
public abstract class AbstractLockFactory implements ClusterLockFactory {
    private static final String PREFIX = "__";
    private static final String SINGLETON = "_singleton";

    @Override
    public ClusterLock get(Class<?> clazz) {
        assert clazz != null;
        return get(PREFIX + clazz.getName());
    }

    @Override
    public ClusterLock get(Object subject) {
        assert subject != null;
        // Every instance of one class maps to the same name, and the suffix keeps it apart from
        // the lock for the class itself.
        return get(PREFIX + subject.getClass().getName() + SINGLETON);
    }

    @Override
    public void clear() {
        //do nothing
    }

    @Override
    public String dump() {
        return null;
    }
}
