package com.fr.collections.api;

import java.util.concurrent.TimeUnit;

/**
 * A counting semaphore that may be shared by the nodes of a cluster.
 */
public interface FineSemaphore {

    void acquire() throws InterruptedException;

    void acquire(int permits) throws InterruptedException;

    boolean tryAcquire();

    boolean tryAcquire(int permits);

    boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException;

    boolean tryAcquire(int permits, long timeout, TimeUnit unit) throws InterruptedException;

    void release();

    void release(int permits);

    int availablePermits();

    int drainPermits();

    /**
     * Sets the permits when none have been set yet.
     */
    boolean trySetPermits(int permits);

    void reducePermits(int permits);
}
