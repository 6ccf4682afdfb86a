package com.fr.store.impl.redis.accessor;

import com.fr.third.redis.clients.jedis.JedisPubSub;
import com.fr.third.redis.clients.jedis.ScanParams;
import com.fr.third.redis.clients.jedis.ScanResult;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Redis commands the state store and the collections use, on a pooled connection of a Redis
 * server or on a Redis Cluster. close gives the connection back.
 */
public interface FineJedis {

    Long hlen(String key);

    Long hlen(byte[] key);

    String hget(String key, String field);

    byte[] hget(byte[] key, byte[] field);

    Map<byte[], byte[]> hgetAll(byte[] key);

    Map<String, String> hgetAll(String key);

    Long hset(byte[] key, byte[] field, byte[] value);

    Long hsetnx(byte[] key, byte[] field, byte[] value);

    Long hdel(byte[] key, byte[]... fields);

    Boolean hexists(byte[] key, byte[] field);

    Object eval(String script, int keyCount, String... params);

    Object eval(byte[] script, List<byte[]> keys, List<byte[]> args);

    Object eval(byte[] script, int keyCount, byte[]... params);

    Long setnx(byte[] key, byte[] value);

    byte[] get(byte[] key);

    String set(byte[] key, byte[] value);

    Long decr(byte[] key);

    Long del(byte[] key);

    Long rpush(byte[] key, byte[]... values);

    Long llen(byte[] key);

    byte[] lindex(byte[] key, long index);

    Long lrem(byte[] key, long count, byte[] value);

    List<byte[]> lrange(byte[] key, long start, long stop);

    Set<String> smembers(String key);

    Set<byte[]> smembers(byte[] key);

    Long scard(byte[] key);

    Boolean sismember(byte[] key, byte[] member);

    Long sadd(byte[] key, byte[]... members);

    Long srem(byte[] key, byte[]... members);

    ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params);

    /**
     * Blocks while subscribed.
     */
    void subscribe(JedisPubSub pubSub, String... channels);

    FineJedisTransaction multi();

    void close();
}
