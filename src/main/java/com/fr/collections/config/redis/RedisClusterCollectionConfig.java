package com.fr.collections.config.redis;

import java.util.List;

/**
 * The settings of a Redis Cluster: its nodes in place of one host.
 */
public class RedisClusterCollectionConfig extends RedisCollectionConfig {

    private final List<RedisClusterNode> nodes;

    public RedisClusterCollectionConfig(String type, String password, int maxConnection, List<RedisClusterNode> nodes) {
        super(type, null, 0, password, maxConnection);
        this.nodes = nodes;
    }

    public List<RedisClusterNode> getNodes() {
        return nodes;
    }
}
