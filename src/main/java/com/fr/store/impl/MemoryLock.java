/*
 * A set-if-absent lock held in a map in this JVM, with one entry per lock name and key.
 */
package com.fr.store.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set-if-absent lock in this JVM.
 */
public class MemoryLock extends AbstractLock {

    private final Map<String, Object> locks = new ConcurrentHashMap<String, Object>();

    @Override
    public boolean setIfNotExist(String lockName, String key, Object value) {
        // The entry key joins name and key with "^", so ("report", "a") becomes "report^a".
        // putIfAbsent is atomic, so among concurrent callers only one gets true.
        return locks.putIfAbsent(lockName + "^" + key, value) == null;
    }

    @Override
    public boolean deleteLock(String lockName, String key) {
        locks.remove(lockName + "^" + key);
        // Returns true whether or not an entry existed.
        return true;
    }
}
