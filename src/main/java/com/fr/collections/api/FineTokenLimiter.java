package com.fr.collections.api;

import java.util.concurrent.TimeUnit;

/**
 * Hands out a limited number of tokens per time window.
 */
public interface FineTokenLimiter {

    /**
     * Allows tokens per window of the given length.
     */
    void setLimiter(int tokens, long window, TimeUnit unit);

    /**
     * Takes a token if one is left in the current window.
     */
    boolean tryAcquire();
}
