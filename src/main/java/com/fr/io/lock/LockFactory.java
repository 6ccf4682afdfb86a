package com.fr.io.lock;

/**
 * Gives the read and write locks of resource files by name.
 */
public interface LockFactory {

    ClusterFileLock getReadLock(String name);

    ClusterFileLock getWriteLock(String name);
}
