package com.fr.store;

/**
 * A set-if-absent lock per lock name and key.
 */
public interface Lock {

    boolean setIfNotExist(String lockName, String key, Object value);

    boolean deleteLock(String lockName, String key);
}
