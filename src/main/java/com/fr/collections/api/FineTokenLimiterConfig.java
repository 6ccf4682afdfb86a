package com.fr.collections.api;

/**
 * The clock and the window rule of a token limiter.
 */
public interface FineTokenLimiterConfig {

    SleepingStopwatch getSleepingStopwatch();

    TicketIssuer getTicketIssuer();
}
