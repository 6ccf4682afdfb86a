/*
 * Backs every map operation with the Redis hash prefix:map:name, with keys and values
 * Java-serialized. put and remove read the old field and then change it, get and entrySet drop
 * fields whose deadline has passed, and clear and destroy both delete the whole hash.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineCacheMap;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map kept in a Redis hash. Each field holds the entry's deadline in ms (0 for none) followed by
 * the value; an entry past its deadline reads as absent and is removed when met.
 */
public class RedisCacheMap<K, V> extends AbstractMap<K, V> implements FineCacheMap<K, V> {

    private final RedisObject redis;

    public RedisCacheMap(String name, RedisCollectionsClient client, FineJedisPool pool) {
        this.redis = new RedisObject(name, client, pool) {
            @Override
            public String getSaveName() {
                return prefixName(keyPrefix, prefixName("map", this.name));
            }
        };
    }

    @Override
    public V get(Object key) {
        byte[] field = redis.encodeValue(key);
        return read(field, redis.execute(jedis -> jedis.hget(redis.nameBytes, field)));
    }

    @Override
    public boolean containsKey(Object key) {
        // Goes through get, so an expired entry counts as absent and is removed by the check.
        return get(key) != null;
    }

    @Override
    public V put(K key, V value) {
        return put(key, value, 0, false);
    }

    @Override
    public V put(K key, V value, long timeout) {
        return put(key, value, timeout, true);
    }

    private V put(K key, V value, long timeout, boolean expire) {
        byte[] field = redis.encodeValue(key);
        // A deadline of 0 means no expiry. With a timeout of 5000 put at time 1000, the deadline
        // is 6000.
        byte[] bytes = write(value, expire ? System.currentTimeMillis() + timeout : 0);
        return read(field, redis.execute(jedis -> {
            byte[] old = jedis.hget(redis.nameBytes, field);
            jedis.hset(redis.nameBytes, field, bytes);
            return old;
        }));
    }

    /**
     * Puts only when the key has no field, in one command.
     */
    @Override
    public V putIfAbsent(K key, V value) {
        byte[] field = redis.encodeValue(key);
        byte[] bytes = write(value, 0);
        // HSETNX gives 1 when it wrote the field; otherwise the present value is read back, as
        // Map.putIfAbsent returns it.
        if (redis.execute(jedis -> jedis.hsetnx(redis.nameBytes, field, bytes)) > 0) {
            return null;
        }
        return get(key);
    }

    @Override
    public V remove(Object key) {
        byte[] field = redis.encodeValue(key);
        return read(field, redis.execute(jedis -> {
            byte[] old = jedis.hget(redis.nameBytes, field);
            jedis.hdel(redis.nameBytes, field);
            return old;
        }));
    }

    @Override
    public void clear() {
        redis.delete();
    }

    @Override
    public void destroy() {
        redis.delete();
    }

    /**
     * A copy of the live entries; changing it leaves the map as it is.
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        Map<K, V> entries = new LinkedHashMap<K, V>();
        // Each field goes through read, so expired fields are removed from Redis during the walk
        // and left out of the copy.
        for (Map.Entry<byte[], byte[]> entry : redis.execute(jedis -> jedis.hgetAll(redis.nameBytes)).entrySet()) {
            V value = read(entry.getKey(), entry.getValue());
            if (value != null) {
                entries.put(redis.<K>decodeValue(entry.getKey()), value);
            }
        }
        return entries.entrySet();
    }

    private byte[] write(V value, long deadline) {
        byte[] bytes = redis.encodeValue(value);
        // The field is 8 bytes of deadline, big-endian as ByteBuffer writes by default, followed
        // by the serialized value.
        return ByteBuffer.allocate(Long.BYTES + bytes.length).putLong(deadline).put(bytes).array();
    }

    /**
     * field names the hash field so that an expired entry can be deleted; null bytes, meaning a
     * missing field, give null.
     */
    private V read(byte[] field, byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        long deadline = ByteBuffer.wrap(bytes).getLong();
        // An entry is expired only when its deadline is set and past: a deadline of 6000 read at
        // 7000 deletes the field and gives null, while read at 5000 it gives the value.
        if (deadline > 0 && deadline < System.currentTimeMillis()) {
            redis.execute(jedis -> jedis.hdel(redis.nameBytes, field));
            return null;
        }
        return redis.decodeValue(Arrays.copyOfRange(bytes, Long.BYTES, bytes.length));
    }
}
