package com.fr.store;

/**
 * Sliding expiry of one key: it expires once the active time has passed since the last access.
 */
public class CacheKey {

    private final long activeTime;
    private volatile long lastAccess;

    public CacheKey(long activeTime, long lastAccess) {
        this.activeTime = activeTime;
        this.lastAccess = lastAccess;
    }

    public boolean isExpire() {
        return System.currentTimeMillis() > lastAccess + activeTime;
    }

    public void update() {
        lastAccess = System.currentTimeMillis();
    }
}
