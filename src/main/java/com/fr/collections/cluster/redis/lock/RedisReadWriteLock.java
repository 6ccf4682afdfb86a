/*
 * Hands out read and write locks that share this object's name, client and pool; each call builds
 * a new lock object, so repeated calls give distinct instances over the same Redis name.
 */
package com.fr.collections.cluster.redis.lock;

import com.fr.collections.api.FineLock;
import com.fr.collections.api.FineReadWriteLock;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.RedisObject;
import com.fr.store.impl.redis.accessor.FineJedisPool;

public class RedisReadWriteLock extends RedisObject implements FineReadWriteLock {

    public RedisReadWriteLock(String name, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        super(name, collectionsClient, pool);
    }

    @Override
    public FineLock readLock() {
        return new RedisReadLock(name, getCollectionsClient(), getPool());
    }

    @Override
    public FineLock writeLock() {
        return new RedisWriteLock(name, getCollectionsClient(), getPool());
    }

}
