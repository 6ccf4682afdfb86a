/*
 * Fixed-window rate limiter kept in memory: each window of windowMillis grants up to tokens
 * successful tryAcquire calls, and the count restarts when a call finds the window has elapsed.
 * setLimiter configures only the first time, while resetLimiter always reconfigures and opens a
 * new window. acquire keeps polling tryAcquire, sleeping until the current window should end.
 */
package com.fr.collections.standalone;

import com.fr.collections.api.FineTokenLimiter;

import java.util.concurrent.TimeUnit;

/**
 * A token limiter of this JVM.
 */
public class StandaloneTokenLimiter implements FineTokenLimiter {

    /**
     * All four fields are read and written only under this object's lock; used counts the tokens
     * granted since windowStart.
     */
    private int tokens;
    private long windowMillis;
    private long windowStart;
    private int used;

    /**
     * The name tells limiters apart across nodes; a limiter of one JVM needs none.
     */
    public StandaloneTokenLimiter(String name) {
    }

    @Override
    public synchronized void setLimiter(int tokens, long window, TimeUnit unit) {
        if (!isInit()) {
            resetLimiter(tokens, window, unit);
        }
    }

    @Override
    public synchronized void resetLimiter(int tokens, long window, TimeUnit unit) {
        this.tokens = tokens;
        this.windowMillis = unit.toMillis(window);
        this.windowStart = System.currentTimeMillis();
        this.used = 0;
    }

    @Override
    public synchronized void resetTokenNumber(int tokens) {
        this.tokens = tokens;
        this.used = 0;
    }

    @Override
    public synchronized boolean tryAcquire() {
        long now = System.currentTimeMillis();
        // Example: with a 1000 ms window started at t=5000, a call at t=6000 opens a new window at
        // 6000 with used back to 0.
        if (now - windowStart >= windowMillis) {
            windowStart = now;
            used = 0;
        }
        if (used < tokens) {
            used++;
            return true;
        }
        return false;
    }

    @Override
    public double acquire() {
        long start = System.nanoTime();
        boolean interrupted = false;
        while (!tryAcquire()) {
            long wait;
            synchronized (this) {
                wait = windowStart + windowMillis - System.currentTimeMillis();
            }
            try {
                // wait is zero or negative when the window has already ended, so at least 1 ms is
                // slept to keep the loop from spinning.
                Thread.sleep(Math.max(wait, 1));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return (System.nanoTime() - start) / 1e9;
    }

    @Override
    public synchronized boolean isInit() {
        return windowMillis > 0;
    }
}
