package com.fr.collections.api;

import java.util.concurrent.locks.Lock;

/**
 * A lock that may be shared by the nodes of a cluster.
 */
public interface FineLock extends Lock {

    /**
     * Releases the lock whoever holds it.
     */
    boolean forceUnlock();

    boolean isLocked();
}
