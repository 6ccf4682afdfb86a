/*
 * Adapts a plain Lock to the ClusterLock interface by passing every call straight through. The
 * wrapped lock alone decides whether locking holds within this JVM or across the cluster.
 */
package com.fr.cluster.engine.core.lock;

import com.fr.cluster.lock.ClusterLock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * A cluster lock over the lock that does the work.
 */
public class FineClusterLock implements ClusterLock {

    private final Lock lock;

    public FineClusterLock(Lock lock) {
        this.lock = lock;
    }

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        lock.lockInterruptibly();
    }

    @Override
    public boolean tryLock() {
        return lock.tryLock();
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        return lock.tryLock(time, unit);
    }

    /**
     * Whether unlocking from a thread that does not hold the lock fails is left to the wrapped
     * lock.
     */
    @Override
    public void unlock() {
        lock.unlock();
    }

    @Override
    public Condition newCondition() {
        return lock.newCondition();
    }
}
