package com.fr.store.impl.redis.accessor;

import com.fr.third.redis.clients.jedis.Jedis;
import com.fr.third.redis.clients.jedis.JedisPubSub;
import com.fr.third.redis.clients.jedis.ScanParams;
import com.fr.third.redis.clients.jedis.ScanResult;
import com.fr.third.redis.clients.jedis.Transaction;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A connection borrowed from the pool of one Redis server; close returns it.
 */
public class StandAloneJedis implements FineJedis {

    private final Jedis jedis;

    public StandAloneJedis(Jedis jedis) {
        this.jedis = jedis;
    }

    @Override
    public Long hlen(String key) {
        return jedis.hlen(key);
    }

    @Override
    public Long hlen(byte[] key) {
        return jedis.hlen(key);
    }

    @Override
    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    @Override
    public byte[] hget(byte[] key, byte[] field) {
        return jedis.hget(key, field);
    }

    @Override
    public Map<byte[], byte[]> hgetAll(byte[] key) {
        return jedis.hgetAll(key);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    @Override
    public Long hset(byte[] key, byte[] field, byte[] value) {
        return jedis.hset(key, field, value);
    }

    @Override
    public Long hsetnx(byte[] key, byte[] field, byte[] value) {
        return jedis.hsetnx(key, field, value);
    }

    @Override
    public Long hdel(byte[] key, byte[]... fields) {
        return jedis.hdel(key, fields);
    }

    @Override
    public Boolean hexists(byte[] key, byte[] field) {
        return jedis.hexists(key, field);
    }

    @Override
    public Object eval(String script, int keyCount, String... params) {
        return jedis.eval(script, keyCount, params);
    }

    @Override
    public Object eval(byte[] script, List<byte[]> keys, List<byte[]> args) {
        return jedis.eval(script, keys, args);
    }

    @Override
    public Object eval(byte[] script, int keyCount, byte[]... params) {
        return jedis.eval(script, keyCount, params);
    }

    @Override
    public Long setnx(byte[] key, byte[] value) {
        return jedis.setnx(key, value);
    }

    @Override
    public byte[] get(byte[] key) {
        return jedis.get(key);
    }

    @Override
    public String set(byte[] key, byte[] value) {
        return jedis.set(key, value);
    }

    @Override
    public Long decr(byte[] key) {
        return jedis.decr(key);
    }

    @Override
    public Long del(byte[] key) {
        return jedis.del(key);
    }

    @Override
    public Long rpush(byte[] key, byte[]... values) {
        return jedis.rpush(key, values);
    }

    @Override
    public Long llen(byte[] key) {
        return jedis.llen(key);
    }

    @Override
    public byte[] lindex(byte[] key, long index) {
        return jedis.lindex(key, index);
    }

    @Override
    public Long lrem(byte[] key, long count, byte[] value) {
        return jedis.lrem(key, count, value);
    }

    @Override
    public List<byte[]> lrange(byte[] key, long start, long stop) {
        return jedis.lrange(key, start, stop);
    }

    @Override
    public Set<String> smembers(String key) {
        return jedis.smembers(key);
    }

    @Override
    public Set<byte[]> smembers(byte[] key) {
        return jedis.smembers(key);
    }

    @Override
    public Long scard(byte[] key) {
        return jedis.scard(key);
    }

    @Override
    public Boolean sismember(byte[] key, byte[] member) {
        return jedis.sismember(key, member);
    }

    @Override
    public Long sadd(byte[] key, byte[]... members) {
        return jedis.sadd(key, members);
    }

    @Override
    public Long srem(byte[] key, byte[]... members) {
        return jedis.srem(key, members);
    }

    @Override
    public ScanResult<byte[]> sscan(byte[] key, byte[] cursor, ScanParams params) {
        return jedis.sscan(key, cursor, params);
    }

    @Override
    public void subscribe(JedisPubSub pubSub, String... channels) {
        jedis.subscribe(pubSub, channels);
    }

    @Override
    public FineJedisTransaction multi() {
        return new StandAloneTransaction(jedis.multi());
    }

    @Override
    public void close() {
        jedis.close();
    }

    /**
     * A MULTI on the connection: the commands are queued on the server until exec.
     */
    private static class StandAloneTransaction implements FineJedisTransaction {

        private final Transaction transaction;

        StandAloneTransaction(Transaction transaction) {
            this.transaction = transaction;
        }

        @Override
        public void hset(byte[] key, byte[] field, byte[] value) {
            transaction.hset(key, field, value);
        }

        @Override
        public void hset(String key, String field, String value) {
            transaction.hset(key, field, value);
        }

        @Override
        public void hdel(String key, String field) {
            transaction.hdel(key, field);
        }

        @Override
        public void hdel(byte[] key, byte[] field) {
            transaction.hdel(key, field);
        }

        @Override
        public void srem(String key, String member) {
            transaction.srem(key, member);
        }

        @Override
        public void del(String key) {
            transaction.del(key);
        }

        @Override
        public void del(byte[] key) {
            transaction.del(key);
        }

        @Override
        public void sadd(String key, String member) {
            transaction.sadd(key, member);
        }

        @Override
        public List<Object> exec() {
            return transaction.exec();
        }
    }
}
