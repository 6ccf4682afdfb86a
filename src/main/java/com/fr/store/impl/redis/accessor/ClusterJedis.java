package com.fr.store.impl.redis.accessor;

import com.fr.third.redis.clients.jedis.JedisCluster;
import com.fr.third.redis.clients.jedis.JedisPubSub;
import com.fr.third.redis.clients.jedis.ScanParams;
import com.fr.third.redis.clients.jedis.ScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The commands on the Redis Cluster client that all callers share; close leaves it open.
 */
public class ClusterJedis implements FineJedis {

    private final JedisCluster cluster;

    public ClusterJedis(JedisCluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public Long hlen(String key) {
        return cluster.hlen(key);
    }

    @Override
    public Long hlen(byte[] key) {
        return cluster.hlen(key);
    }

    @Override
    public String hget(String key, String field) {
        return cluster.hget(key, field);
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return cluster.hget(key, field);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        return cluster.hgetAll(key);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        return cluster.hgetAll(key);
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        return cluster.hset(key, field, value);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        return cluster.hsetnx(key, field, value);
    }

    @Override
    public Long hdel(byte[] key, byte[]... fields) {
        return cluster.hdel(key, fields);
    }

    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        return cluster.hexists(key, field);
    }

    @Override
    public Object eval(String script, int keyCount, String... params) {
        return cluster.eval(script, keyCount, params);
    }

    @Override
    public Object eval(byte[] script, List<byte[]> keys, List<byte[]> args) {
        return cluster.eval(script, keys, args);
    }

    @Override
    public Object eval(byte[] script, int keyCount, byte[]... params) {
        return cluster.eval(script, keyCount, params);
    }

    @Override
    public Long setnx(byte[] key, byte[] value) {
        return cluster.setnx(key, value);
    }

    @Override
    public byte[] get(byte[] key) {
        return cluster.get(key);
    }

    @Override
    public String set(byte[] key, byte[] value) {
        return cluster.set(key, value);
    }

    @Override
    public Long decr(byte[] key) {
        return cluster.decr(key);
    }

    @Override
    public Long del(byte[] key) {
        return cluster.del(key);
    }

    @Override
    public Long rpush(byte[] key, byte[]... values) {
        return cluster.rpush(key, values);
    }

    @Override
    public Long llen(byte[] key) {
        return cluster.llen(key);
    }

    @Override
    public byte[] lindex(byte[] key, long index) {
        return cluster.lindex(key, index);
    }

    @Override
    public Long lrem(byte[] key, long count, byte[] value) {
        return cluster.lrem(key, count, value);
    }

    @Override
    public List<byte[]> lrange(byte[] key, long start, long stop) {
        return cluster.lrange(key, start, stop);
    }

    @Override
    public Set<String> smembers(String key) {
        return cluster.smembers(key);
    }

    @Override
    public Set<byte[]> smembers(byte[] key) {
        return cluster.smembers(key);
    }

    @Override
    public Long scard(byte[] key) {
        return cluster.scard(key);
    }

    @Override
    public Boolean sismember(byte[] key, byte[] member) {
        return cluster.sismember(key, member);
    }

    @Override
    public Long sadd(byte[] key, byte[]... members) {
        return cluster.sadd(key, members);
    }

    @Override
    public Long srem(byte[] key, byte[]... members) {
        return cluster.srem(key, members);
    }

    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
        return cluster.sscan(key, cursor, params);
    }

    @Override
    public void subscribe(JedisPubSub pubSub, String... channels) {
        cluster.subscribe(pubSub, channels);
    }

    /**
     * A cluster has no MULTI over keys of several slots, so the commands are kept here and sent one
     * by one on exec, without the all-or-nothing of a server's transaction.
     */
    @Override
    public FineJedisTransaction multi() {
        return new BufferedTransaction();
    }

    @Override
    public void close() {
    }

    private class BufferedTransaction implements FineJedisTransaction {

        private final List<Supplier<Object>> commands = new ArrayList<Supplier<Object>>();

        @Override
        public void hset(byte[] key, byte[] field, byte[] value) {
            commands.add(() -> cluster.hset(key, field, value));
        }

        @Override
        public void hset(String key, String field, String value) {
            commands.add(() -> cluster.hset(key, field, value));
        }

        @Override
        public void hdel(String key, String field) {
            commands.add(() -> cluster.hdel(key, field));
        }

        @Override
        public void hdel(byte[] key, byte[] field) {
            commands.add(() -> cluster.hdel(key, field));
        }

        @Override
        public void srem(String key, String member) {
            commands.add(() -> cluster.srem(key, member));
        }

        @Override
        public void del(String key) {
            commands.add(() -> cluster.del(key));
        }

        @Override
        public void del(byte[] key) {
            commands.add(() -> cluster.del(key));
        }

        @Override
        public void sadd(String key, String member) {
            commands.add(() -> cluster.sadd(key, member));
        }

        @Override
        public List<Object> exec() {
            List<Object> results = new ArrayList<Object>();
            for (Supplier<Object> command : commands) {
                results.add(command.get());
            }
            commands.clear();
            return results;
        }
    }
}
