package com.fr.collections.api;

/**
 * Tells when a token limiter's next window starts.
 */
public interface TicketIssuer {

    long getNextFreeTicketMicros(SleepingStopwatch stopwatch, long nextFreeTicketMicros, long stableIntervalMicros);
}
