/*
 * Keeps one integer as decimal text under the key prefix:atomic:name and changes it with Redis
 * commands that act in one step.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineAtomicInteger;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.store.impl.redis.accessor.FineJedisPool;

/**
 * An integer kept in a Redis string; a missing key counts as 0.
 */
public class RedisAtomicInteger extends RedisObject implements FineAtomicInteger {

    public RedisAtomicInteger(String name, RedisCollectionsClient client, FineJedisPool pool) {
        super(name, client, pool);
    }

    @Override
    public String getSaveName() {
        return prefixName(keyPrefix, prefixName("atomic", name));
    }

    @Override
    public int getAndDecrement() {
        // DECR gives the new value, so adding 1 gives the old one: a missing key becomes -1 and
        // this returns 0.
        return execute(jedis -> jedis.decr(nameBytes)).intValue() + 1;
    }

    @Override
    public void set(int value) {
        execute(jedis -> jedis.set(nameBytes, encodeIntParameter(value)));
    }
}
