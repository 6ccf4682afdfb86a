/*
 * Keeps one process-wide Redis Cluster client, built from cluster configuration, and hands it out
 * to callers. refresh closes any existing client. Then, only when the configured type is a
 * cluster, it builds a connection-pool config and a new client from the listed nodes.
 * getJedisCluster returns whatever client was last assigned. refresh and close share the static
 * field and are synchronized on the class, while getJedisCluster reads it without locking.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.collections.config.redis.RedisClusterCollectionConfig;
import com.fr.collections.config.redis.RedisClusterNode;
import com.fr.detector.Server;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import com.fr.third.redis.clients.jedis.HostAndPort;
import com.fr.third.redis.clients.jedis.JedisCluster;

import java.util.LinkedHashSet;
import java.util.Set;

public class FineJedisClusterPool {

    private static JedisCluster jedisCluster = null;

    public static synchronized void refresh(RedisClusterCollectionConfig config) {
        if (config == null) {
            return;
        } else if (jedisCluster != null) {
            jedisCluster.close();
        }
        // Non-cluster types stop here, after the close above, without building a new client.
        if (Server.REDIS_CLUSTER != Server.fromString(config.getType())) {
            return;
        }
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        poolConfig.setMaxTotal(config.getMaxConnection());
        poolConfig.setMinIdle(1);
        poolConfig.setMaxIdle(10);
        poolConfig.setMaxWaitMillis(1000);
        // The eviction interval is set twice. The later 30000 ms setting is the one in force, so
        // idle connections older than 6000 ms are checked about every 30 seconds.
        poolConfig.setTimeBetweenEvictionRunsMillis(-1);

        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);
        poolConfig.setMinEvictableIdleTimeMillis(6000);
        poolConfig.setTimeBetweenEvictionRunsMillis(30000);

        Set<HostAndPort> hosts = new LinkedHashSet<HostAndPort>();
        String password = config.getPassword();

        for (RedisClusterNode node : config.getNodes()) {
            hosts.add(new HostAndPort(node.getHost(), node.getPort()));
        }
        if (StringUtils.isNotEmpty(password)) {
            // The numbers after the hosts are a 15000 ms connection timeout, a 10000 ms socket
            // timeout and up to 5 attempts per command. A non-empty password selects the
            // authenticating constructor.
            jedisCluster = new JedisCluster(hosts, 15000, 10000, 5, password, poolConfig);
        } else {
            jedisCluster = new JedisCluster(hosts, 15000, 10000, 5, poolConfig);
        }
    }

    public static JedisCluster getJedisCluster() {
        return jedisCluster;
    }

    public static void closeJedisCluster(JedisCluster jedis) {
    }

    public static synchronized void close() {
        if (jedisCluster != null) {
            jedisCluster.close();
        }
    }
}
