package com.fr.io.cache.config;

import com.fr.event.BaseEvent;
import com.fr.event.Event;

/**
 * How resources are cached over the current repository.
 */
public enum CacheMode {
    /**
     * No cache layer.
     */
    NONE,
    /**
     * Files are cached as they are read; writes go through the cache to the repository.
     */
    PASSIVE,
    /**
     * Every cacheable file is cached at once, and the cache keeps serving while the repository is
     * offline.
     */
    ACTIVE;

    /**
     * Fired on every node when the mode has changed; the cache layer is rebuilt.
     */
    public static final Event<CacheMode> CACHE_MODE_EVENT = new BaseEvent<CacheMode>();
}
