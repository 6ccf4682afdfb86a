/*
 * Builds fork-join pools whose worker threads carry readable names.
 */
package com.fr.concurrent;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public class FineExecutors {

    /**
     * Fork-join pool with one worker per processor; workers are named "name-1", "name-2" ...
     */
    public static ForkJoinPool newForkJoinPool(final String name) {
        // Each pool has its own counter and numbers its workers from 1, so a replacement worker
        // takes the next number.
        final AtomicInteger count = new AtomicInteger(0);
        // No uncaught-exception handler is set, and asyncMode false runs locally queued tasks
        // last-in first-out.
        return new ForkJoinPool(Runtime.getRuntime().availableProcessors(), new ForkJoinPool.ForkJoinWorkerThreadFactory() {
            @Override
            public ForkJoinWorkerThread newThread(ForkJoinPool pool) {
                ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                thread.setName(name + "-" + count.incrementAndGet());
                return thread;
            }
        }, null, false);
    }
}
