package com.fr.io.lock;

import com.fr.io.lock.jgroups.JGReadLock;
import com.fr.io.lock.jgroups.JGWriteLock;

/**
 * File locks over the cluster's lock factory, which holds locks of this JVM while the node runs
 * alone.
 */
public class ResourceLockFactory implements LockFactory {

    private static final LockFactory INSTANCE = new ResourceLockFactory();

    public static LockFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public ClusterFileLock getReadLock(String name) {
        return new JGReadLock(name);
    }

    @Override
    public ClusterFileLock getWriteLock(String name) {
        return new JGWriteLock(name);
    }
}
