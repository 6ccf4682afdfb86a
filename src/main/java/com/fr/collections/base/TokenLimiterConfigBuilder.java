package com.fr.collections.base;

import com.fr.collections.api.FineTokenLimiterConfig;
import com.fr.collections.api.SleepingStopwatch;
import com.fr.collections.api.TicketIssuer;

/**
 * Builds a token limiter's config. Its windows follow one another: the next starts one interval
 * after the later of now and the start of the current one.
 */
public class TokenLimiterConfigBuilder {

    private SleepingStopwatch stopwatch;

    public TokenLimiterConfigBuilder setSleepingStopwatch(SleepingStopwatch stopwatch) {
        this.stopwatch = stopwatch;
        return this;
    }

    public FineTokenLimiterConfig build() {
        final SleepingStopwatch sleepingStopwatch = stopwatch;
        final TicketIssuer ticketIssuer = new TicketIssuer() {
            @Override
            public long getNextFreeTicketMicros(SleepingStopwatch stopwatch, long nextFreeTicketMicros, long stableIntervalMicros) {
                return Math.max(stopwatch.readMicros(), nextFreeTicketMicros) + stableIntervalMicros;
            }
        };
        return new FineTokenLimiterConfig() {
            @Override
            public SleepingStopwatch getSleepingStopwatch() {
                return sleepingStopwatch;
            }

            @Override
            public TicketIssuer getTicketIssuer() {
                return ticketIssuer;
            }
        };
    }
}
