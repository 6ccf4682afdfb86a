package com.fr.collections.api;

/**
 * Makes the collections by name: in this JVM when the node runs alone, in Redis in a cluster.
 */
public interface FineCollectionsClient {

    <K, V> FineMap<K, V> getMap(String name);

    <K, V> FineCacheMap<K, V> getCacheMap(String name);

    <E> FineList<E> getList(String name);

    <V> FineSet<V> getSet(String name);

    FineAtomicInteger getAtomicInteger(String name);

    FineSemaphore getSemaphore(String name);

    FineReadWriteLock getReadWriteLock(String name);

    FineTokenLimiter getTokenLimiter(String name);
}
