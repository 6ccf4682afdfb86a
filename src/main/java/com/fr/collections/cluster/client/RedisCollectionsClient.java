/*
 * Hands out Redis-backed collections that all share one key prefix, this node's id, one config,
 * one connection pool and one lock channel. Each getter builds a fresh object bound to the name,
 * and the data lives under a key derived from the prefix and the name. Objects made on any node,
 * at any time, for the same name and kind therefore read and write the same key. close ends the
 * subscriptions this client registered with the pub-sub centre.
 */
package com.fr.collections.cluster.client;

import com.fr.collections.api.FineAtomicInteger;
import com.fr.collections.api.FineCacheMap;
import com.fr.collections.api.FineCollectionsClient;
import com.fr.collections.api.FineList;
import com.fr.collections.api.FineMap;
import com.fr.collections.api.FineReadWriteLock;
import com.fr.collections.api.FineSemaphore;
import com.fr.collections.api.FineSet;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.collections.cluster.redis.RedisAtomicInteger;
import com.fr.collections.cluster.redis.RedisCacheMap;
import com.fr.collections.cluster.redis.RedisList;
import com.fr.collections.cluster.redis.RedisSemaphore;
import com.fr.collections.cluster.redis.RedisSet;
import com.fr.collections.cluster.redis.RedisTokenLimiter;
import com.fr.collections.cluster.redis.lock.RedisReadWriteLock;
import com.fr.collections.cluster.redis.pubsub.HierarchicalChannel;
import com.fr.collections.cluster.redis.pubsub.RedisPubSubCentre;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.store.impl.redis.accessor.FineJedisPool;

/**
 * The collections of a cluster, kept in Redis: every node that asks for a name gets the same data.
 */
public class RedisCollectionsClient implements FineCollectionsClient {

    /**
     * Starts every key that this client's objects make, which keeps them apart from other data in
     * the same Redis database.
     */
    private static final String KEY_PREFIX = "__fine_collections__";

    private final String nodeId;
    private final RedisCollectionConfig config;
    private final FineJedisPool pool;
    private final HierarchicalChannel lockChannel;

    /**
     * @param nodeId this node's id, which tells its lock holders and waiters from those of others
     */
    public RedisCollectionsClient(String nodeId, RedisCollectionConfig config, FineJedisPool pool) {
        this.nodeId = nodeId;
        this.config = config;
        this.pool = pool;
        // Made once per client in the constructor, so every lock from this client shares it; its
        // name is the prefix plus ":lock_channel".
        this.lockChannel = new HierarchicalChannel(this, KEY_PREFIX + ":lock_channel");
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getKeyPrefix() {
        return KEY_PREFIX;
    }

    public RedisCollectionConfig getConfig() {
        return config;
    }

    public FineJedisPool getPool() {
        return pool;
    }

    /**
     * The one Redis channel that carries the messages of every lock and condition of this client.
     */
    public HierarchicalChannel getLockChannel() {
        return lockChannel;
    }

    @Override
    public <K, V> FineMap<K, V> getMap(String name) {
        // Plain maps are cache maps whose entries carry no deadline, so getMap("a") and
        // getCacheMap("a") reach the same Redis hash.
        return getCacheMap(name);
    }

    @Override
    public <K, V> FineCacheMap<K, V> getCacheMap(String name) {
        // A new object on each call. It holds no data of its own, so it is cheap, and any number
        // of them may exist for one name.
        return new RedisCacheMap<K, V>(name, this, pool);
    }

    @Override
    public <E> FineList<E> getList(String name) {
        return new RedisList<E>(name, this, pool);
    }

    @Override
    public <V> FineSet<V> getSet(String name) {
        return new RedisSet<V>(name, this, pool);
    }

    @Override
    public FineAtomicInteger getAtomicInteger(String name) {
        return new RedisAtomicInteger(name, this, pool);
    }

    @Override
    public FineSemaphore getSemaphore(String name) {
        return new RedisSemaphore(name, this, pool);
    }

    @Override
    public FineReadWriteLock getReadWriteLock(String name) {
        return new RedisReadWriteLock(name, this, pool);
    }

    @Override
    public FineTokenLimiter getTokenLimiter(String name) {
        return new RedisTokenLimiter(name, this, pool);
    }

    /**
     * Ends this client's subscriptions.
     */
    public void close() {
        RedisPubSubCentre.getInstance().close(this);
    }
}
