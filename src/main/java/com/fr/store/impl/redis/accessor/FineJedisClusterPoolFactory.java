/*
 * Commons-pool factory whose pooled objects are whole Redis Cluster clients, each built from the
 * config passed to the constructor. The pool calls makeObject to create a client from the
 * configured nodes, validateObject to probe it with an echo round trip, and destroyObject to close
 * it. Activation and passivation do nothing, so a borrowed client is handed out unchanged.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.collections.config.redis.RedisClusterCollectionConfig;
import com.fr.collections.config.redis.RedisClusterNode;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.pool2.PooledObject;
import com.fr.third.org.apache.commons.pool2.PooledObjectFactory;
import com.fr.third.org.apache.commons.pool2.impl.DefaultPooledObject;
import com.fr.third.redis.clients.jedis.HostAndPort;
import com.fr.third.redis.clients.jedis.JedisCluster;
import com.fr.third.redis.clients.jedis.JedisPoolConfig;

import java.util.LinkedHashSet;
import java.util.Set;

public class FineJedisClusterPoolFactory implements PooledObjectFactory<JedisCluster> {

    /**
     * This config is read on every makeObject call, so each new client reflects the values held at
     * that moment.
     */
    private RedisClusterCollectionConfig redisConfig;

    public FineJedisClusterPoolFactory(RedisClusterCollectionConfig redisConfig) {
        this.redisConfig = redisConfig;
    }

    @Override
    public void activateObject(PooledObject<JedisCluster> redisClusterPooledObject)
            throws Exception {
    }

    @Override
    public void destroyObject(PooledObject<JedisCluster> redisClusterPooledObject)
            throws Exception {
        JedisCluster cluster = redisClusterPooledObject.getObject();
        if (null != cluster) {
            cluster.close();
        }
    }

    @Override
    public PooledObject<JedisCluster> makeObject() throws Exception {
        JedisCluster cluster = null;
        // Sets up the inner connection pool of each new client: at most the configured number of
        // connections, 10 idle, a 1000 ms borrow wait and no background eviction runs.
        JedisPoolConfig config = new JedisPoolConfig();
        config.setMaxTotal(redisConfig.getMaxConnection());
        config.setMaxIdle(10);
        config.setMaxWaitMillis(1000);
        config.setTimeBetweenEvictionRunsMillis(-1);

        Set<HostAndPort> hosts = new LinkedHashSet<HostAndPort>();
        String password = this.redisConfig.getPassword();

        for (RedisClusterNode node : this.redisConfig.getNodes()) {
            hosts.add(new HostAndPort(node.getHost(), node.getPort()));
        }
        if (StringUtils.isNotEmpty(password)) {
            cluster = new JedisCluster(hosts, 15000, 10000, 5,password, config);
        } else {
            cluster = new JedisCluster(hosts, 15000, 10000, 5, config);
        }
        return new DefaultPooledObject<JedisCluster>(cluster);
    }

    @Override
    public void passivateObject(PooledObject<JedisCluster> redisClusterPooledObject)
            throws Exception {
    }

    @Override
    public boolean validateObject(PooledObject<JedisCluster> redisClusterPooledObject) {
        JedisCluster cluster = redisClusterPooledObject.getObject();
        // A client passes only when the echoed reply equals "HI". An exception thrown by the call
        // is not caught here.
        return cluster.echo("HI").equals("HI");
    }
}
