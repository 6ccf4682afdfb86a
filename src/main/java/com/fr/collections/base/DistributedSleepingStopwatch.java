/*
 * Reads time from the wall clock, in microseconds with millisecond steps, but times sleeps with
 * System.nanoTime, so changing the wall clock does not alter how long a sleep lasts.
 */
package com.fr.collections.base;

import com.fr.collections.api.SleepingStopwatch;

import java.util.concurrent.TimeUnit;

/**
 * The wall clock, which the nodes of a cluster share as far as their clocks agree.
 */
public class DistributedSleepingStopwatch implements SleepingStopwatch {

    @Override
    public long readMicros() {
        return TimeUnit.MILLISECONDS.toMicros(System.currentTimeMillis());
    }

    @Override
    public void sleepMicrosUninterruptibly(long micros) {
        long end = System.nanoTime() + TimeUnit.MICROSECONDS.toNanos(micros);
        // An interrupt does not end the sleep: the loop sleeps out the rest, and the flag is set
        // again once the time is up. Zero or negative micros return at once.
        boolean interrupted = false;
        long left;
        while ((left = end - System.nanoTime()) > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(left);
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
