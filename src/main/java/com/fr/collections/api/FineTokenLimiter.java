package com.fr.collections.api;

import java.util.concurrent.TimeUnit;

/**
 * Hands out a limited number of tokens per time window.
 */
public interface FineTokenLimiter {

    /**
     * Allows tokens per window of the given length, unless the limiter is set already.
     */
    void setLimiter(int tokens, long window, TimeUnit unit);

    /**
     * Allows tokens per window of the given length, whether set already or not.
     */
    void resetLimiter(int tokens, long window, TimeUnit unit);

    /**
     * Sets the tokens per window and the tokens left now.
     */
    void resetTokenNumber(int tokens);

    /**
     * Takes a token if one is left in the current window.
     */
    boolean tryAcquire();

    /**
     * Takes a token, waiting for the next window when none is left; gives the seconds waited.
     */
    double acquire();

    boolean isInit();
}
