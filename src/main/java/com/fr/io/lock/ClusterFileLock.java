package com.fr.io.lock;

import com.fr.io.base.exception.LockException;

import java.util.concurrent.TimeUnit;

/**
 * A lock on a resource file, held across the nodes of a cluster.
 */
public interface ClusterFileLock {

    void lock() throws LockException;

    boolean tryLock(long time, TimeUnit unit) throws LockException;

    void release();
}
