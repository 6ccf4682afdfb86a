/*
 * A concurrent FIFO that drops entries older than a fixed time-to-live, judged by each entry's own
 * timestamp. Pruning walks from the head and stops at the first live entry, so it relies on
 * entries being added in timestamp order.
 */
package com.fr.web.core.cluster.forward;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 该队列以固定ttl存活的timestamp淘汰队内对象
 */
final class TimedEliminateQueue<E extends TimedEliminateQueue.Entry> extends ConcurrentLinkedQueue<E> {

    private final long entryTimeToLive;
    /**
     * Set while pruning, so that a concurrent add skips its own prune.
     */
    private volatile boolean eliminating;

    TimedEliminateQueue(long entryTimeToLive) {
        this.entryTimeToLive = entryTimeToLive;
    }

    @Override
    public boolean add(E e) {
        // Expiry runs on add and on eliminate(); between them size() can count expired entries.
        if (size() > 0 && !eliminating) {
            eliminate();
        }
        return super.add(e);
    }

    void eliminate() {
        try {
            eliminating = true;
            for (; ; ) {
                E e = super.peek();
                if (e == null) break;
                else if (System.currentTimeMillis() - e.getTimestamp() > entryTimeToLive) super.poll();
                else break;
            }
        } finally {
            eliminating = false;
        }
    }


    interface Entry {

        long getTimestamp();
    }
}
