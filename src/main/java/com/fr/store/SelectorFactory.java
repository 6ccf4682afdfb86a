package com.fr.store;

import com.fr.cluster.ClusterBridge;
import com.fr.collections.config.redis.RedisClusterCollectionConfig;
import com.fr.collections.config.redis.RedisClusterNode;
import com.fr.collections.config.redis.RedisCollectionConfig;
import com.fr.detector.Server;
import com.fr.stable.StringUtils;
import com.fr.store.impl.ClusterSelector;
import com.fr.store.impl.StandAloneSelector;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the selector by cluster mode, and reads the Redis settings of the state-server type.
 */
public class SelectorFactory {

    private static final ComponentSelector STANDALONE = new StandAloneSelector();
    private static final ComponentSelector CLUSTER = new ClusterSelector();

    private SelectorFactory() {
    }

    /**
     * In memory when the node runs alone; in the state server of StateServerConfig in a cluster.
     */
    public static ComponentSelector getSelector() {
        return ClusterBridge.isClusterMode() ? CLUSTER : STANDALONE;
    }

    /**
     * The settings of RedisConfig for REDIS, of RedisClusterConfig for REDIS_CLUSTER, null for any
     * other type.
     */
    public static RedisCollectionConfig getRedisConfig() {
        String type = StateServerConfig.getInstance().getType();
        Server server = Server.fromString(type);
        if (server == Server.REDIS) {
            RedisConfig config = RedisConfig.getInstance();
            return new RedisCollectionConfig(type, config.getHost(), config.getPort(), config.getPassword(), config.getMaxConnection());
        }
        if (server == Server.REDIS_CLUSTER) {
            RedisClusterConfig config = RedisClusterConfig.getInstance();
            List<RedisClusterNode> nodes = new ArrayList<RedisClusterNode>();
            String password = config.getPassword();
            for (HostAndPort node : config.getServers()) {
                nodes.add(new RedisClusterNode(node.getHost(), node.getPort()));
                // 没有集群密码时取节点上设置的密码
                if (StringUtils.isEmpty(config.getPassword()) && StringUtils.isNotEmpty(node.getPassword())) {
                    password = node.getPassword();
                }
            }
            return new RedisClusterCollectionConfig(type, password, config.getMaxConnection(), nodes);
        }
        return null;
    }
}
