/*
 * Maps each list operation onto the Redis list prefix:list:name, with elements Java-serialized.
 * Index reads, length, appends and removals each take one command, and the AbstractList methods
 * not overridden build on those.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineList;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * A list kept in a Redis list. Whole-list reads work on a copy taken in one command.
 */
public class RedisList<E> extends AbstractList<E> implements FineList<E> {

    private final RedisObject redis;

    public RedisList(String name, RedisCollectionsClient client, FineJedisPool pool) {
        this.redis = new RedisObject(name, client, pool) {
            @Override
            public String getSaveName() {
                return prefixName(keyPrefix, prefixName("list", this.name));
            }
        };
    }

    @Override
    public E get(int index) {
        // LINDEX gives nil past either end. A negative index counts from the tail, so get(-1)
        // returns the last element rather than throwing.
        byte[] bytes = redis.execute(jedis -> jedis.lindex(redis.nameBytes, index));
        if (bytes == null) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return redis.decodeValue(bytes);
    }

    @Override
    public int size() {
        return redis.execute(jedis -> jedis.llen(redis.nameBytes)).intValue();
    }

    @Override
    public boolean add(E e) {
        byte[] bytes = redis.encodeValue(e);
        redis.rpush(redis.nameBytes, bytes);
        return true;
    }

    @Override
    public boolean remove(Object o) {
        byte[] bytes = redis.encodeValue(o);
        // LREM with count 1 removes the first match from the head. Matching is by serialized
        // bytes, while contains compares decoded objects with equals.
        return redis.execute(jedis -> jedis.lrem(redis.nameBytes, 1, bytes)) > 0;
    }

    @Override
    public void clear() {
        redis.delete();
    }

    @Override
    public boolean contains(Object o) {
        return readAll().contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        // Removing through this iterator changes only the local copy, not Redis.
        return readAll().iterator();
    }

    @Override
    public Object[] toArray() {
        return readAll().toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return readAll().toArray(a);
    }

    private List<E> readAll() {
        return redis.decodeValues(redis.execute(jedis -> jedis.lrange(redis.nameBytes, 0, -1)));
    }
}
