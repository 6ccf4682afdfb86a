package com.fr.collections.api;

/**
 * A pair of read and write locks on one name.
 */
public interface FineReadWriteLock {

    FineLock readLock();

    FineLock writeLock();
}
