/*
 * Write operations on hashes, sets and keys, gathered under a transaction interface whose exec
 * call returns a list of results.
 */
package com.fr.store.impl.redis.accessor;

import java.util.List;

public interface FineJedisTransaction {

    void hset(byte[] key, byte[] field, byte[] value);

    void hset(String key, String field, String value);

    void hdel(String key, String field);

    void hdel(byte[] key, byte[] field);

    void srem(String key, String member);

    void del(String key);

    void del(byte[] key);

    void sadd(String key, String member);

    List<Object> exec();
}
