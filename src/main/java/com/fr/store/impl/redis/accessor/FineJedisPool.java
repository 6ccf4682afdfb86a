/*
 * Singleton that hands out Redis access objects for either a single server or a cluster, depending
 * on the configured type. refresh tears down both kinds of connection and installs a PoolWrapper.
 * That wrapper's getResource wraps either a borrowed standalone connection or the shared cluster
 * client. refresh then marks the pool ready. getResource refuses to serve while poolStatus is 0 or
 * no wrapper is installed, which covers both a refresh in progress and a type that matched neither
 * branch.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.collections.config.redis.RedisClusterCollectionConfig;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.detector.Server;
import com.fr.stable.StringUtils;
import com.fr.third.redis.clients.jedis.JedisPool;
import com.fr.third.redis.clients.jedis.JedisPoolConfig;

public class FineJedisPool {

    private JedisPool jedisPool = null;
    private static final int TIME_OUT = 100000;
    private static FineJedisPool pool = new FineJedisPool();
    /**
     * Holds 0 before the first refresh and during each refresh, and 1 once a refresh has finished.
     * It is volatile so that the unsynchronized read in getResource sees the update.
     */
    private volatile int poolStatus = 0;
    private PoolWrapper poolInternal = null;

    private FineJedisPool() {
    }

    public static FineJedisPool getPool() {
        return pool;
    }

    public FineJedis getResource() {
        // Read once, so a refresh that clears the wrapper meanwhile gives the retry message.
        PoolWrapper wrapper = poolInternal;
        if (poolStatus == 0 || wrapper == null) {
            throw new IllegalStateException(
                    "The Redis connection pool is initializing,Please try again later.");
        }
        return wrapper.getResource();
    }

    public synchronized void refresh(RedisCollectionConfig config) {
        if (config == null) {
            return;
        }
        // Status drops to 0 before anything is closed, so callers that check from here on get the
        // retry exception instead of a connection being torn down.
        poolStatus = 0;
        close();
        poolInternal = null;
        FineJedisClusterPool.close();
        Server server = Server.fromString(config.getType());

        if (server == Server.REDIS) {
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setBlockWhenExhausted(true);
            poolConfig.setEvictionPolicyClassName(
                    "com.fr.third.org.apache.commons.pool2.impl.DefaultEvictionPolicy");
            poolConfig.setJmxEnabled(true);
            poolConfig.setJmxNamePrefix("pool");
            poolConfig.setLifo(true);
            poolConfig.setMaxIdle(10);
            // A negative wait combined with blocking when exhausted makes a borrower wait for a
            // free connection with no time limit.
            poolConfig.setMaxWaitMillis(-1);
            poolConfig.setMinEvictableIdleTimeMillis(1800000L);
            poolConfig.setMinIdle(0);
            poolConfig.setNumTestsPerEvictionRun(3);
            poolConfig.setSoftMinEvictableIdleTimeMillis(1800000L);
            poolConfig.setTestOnBorrow(false);
            poolConfig.setTestWhileIdle(false);
            poolConfig.setTimeBetweenEvictionRunsMillis(-1);
            // TIME_OUT (100000 ms) is passed below as both the connection and socket timeout.
            poolConfig.setMaxTotal(config.getMaxConnection());
            String password = config.getPassword();
            String host = config.getHost();
            int port = config.getPort();

            if (StringUtils.isEmpty(password)) {
                jedisPool = new JedisPool(poolConfig, host, port, TIME_OUT);
            } else {
                jedisPool = new JedisPool(poolConfig, host, port, TIME_OUT, password);
            }

            poolInternal = new PoolWrapper() {
                @Override
                public FineJedis getResource() {
                    return new StandAloneJedis(jedisPool.getResource());
                }
            };
        }
        if (server == Server.REDIS_CLUSTER) {
            // The cast requires a cluster-typed config to be a RedisClusterCollectionConfig; any
            // other subtype throws ClassCastException here.
            FineJedisClusterPool.refresh((RedisClusterCollectionConfig) config);
            poolInternal = new PoolWrapper() {
                @Override
                public FineJedis getResource() {
                    // Every resource wraps the single client held by FineJedisClusterPool. The
                    // client is fetched at call time, so it reflects the latest cluster refresh.
                    return new ClusterJedis(FineJedisClusterPool.getJedisCluster());
                }
            };
        }
        // Reached for any type. If neither branch matched, the wrapper stays null and getResource
        // keeps throwing.
        poolStatus = 1;
    }

    public void close() {
        if (jedisPool != null) {
            jedisPool.destroy();
            jedisPool = null;
        }
    }

    void setPoolInternal(PoolWrapper poolInternal) {
        this.poolInternal = poolInternal;
    }

    void setPoolStatus(int poolStatus) {
        this.poolStatus = poolStatus;
    }

    interface PoolWrapper {
        public FineJedis getResource();
    }
}
