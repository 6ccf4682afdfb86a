package com.fr.collections.api;

/**
 * The clock of a token limiter.
 */
public interface SleepingStopwatch {

    long readMicros();

    void sleepMicrosUninterruptibly(long micros);
}
