/*
 * Hands out Redis-backed components for the Redis and Redis cluster modes, and rejects any other
 * type with IllegalArgumentException. Each call builds a new RedisStore from the shared
 * RedisConfig table name prefix and expired-state removal interval, or a new RedisLock.
 */
package com.fr.store.impl;

import com.fr.detector.Server;
import com.fr.store.ComponentSelector;
import com.fr.store.Lock;
import com.fr.store.Store;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.store.impl.redis.RedisLock;
import com.fr.store.impl.redis.RedisStore;

public class ClusterSelector implements ComponentSelector{
    @Override
    public Store selectStore(String type) {
        // Both comparisons must fail for the throw, so either Redis mode passes; fromString runs
        // once per comparison.
        if (Server.REDIS != Server.fromString(type) && Server.REDIS_CLUSTER != Server.fromString(type)) {
          throw new IllegalArgumentException("current version does not support this type " +type);
        }
        return new RedisStore(RedisConfig.getInstance().getTableNamePrefix(), RedisConfig.getInstance().getExpireStateRemoveInterval());
    }

    @Override
    public Lock selectLock(String type) {
        // Same check as selectStore, so a type accepted for the store is also accepted for the
        // lock.
        if (Server.REDIS != Server.fromString(type) && Server.REDIS_CLUSTER != Server.fromString(type)) {
            throw new IllegalArgumentException("current version does not support this type " +type);
        }
        return new RedisLock();
    }
}
