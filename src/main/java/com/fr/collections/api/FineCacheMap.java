package com.fr.collections.api;

/**
 * A map whose entries may expire.
 */
public interface FineCacheMap<K, V> extends FineMap<K, V> {

    /**
     * Puts an entry that is gone after the timeout, in ms.
     */
    V put(K key, V value, long timeout);

    /**
     * Removes the map with all its entries.
     */
    void destroy();
}
