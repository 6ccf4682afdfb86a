/*
 * Adapts a cluster-wide lock, obtained by name from the cluster bridge's lock factory, to the
 * file-lock interface. lock, tryLock and release delegate to it directly.
 */
package com.fr.io.lock.jgroups;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.lock.ClusterLock;
import com.fr.io.base.exception.LockException;
import com.fr.io.lock.ClusterFileLock;

import java.util.concurrent.TimeUnit;

public class JGReadLock implements ClusterFileLock {

    private ClusterLock lock;

    public JGReadLock(String name) {
        lock = ClusterBridge.getLockFactory().get(name);
    }

    @Override
    public void lock() throws LockException {
        lock.lock();
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws LockException {
        try {
            return lock.tryLock(time, unit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping the interruption, so callers can still
            // detect it.
            Thread.currentThread().interrupt();
            throw new LockException(e.getMessage());
        }
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
