/*
 * Keeps per-node data in cluster cache maps, each named from a fixed prefix, a separator and a
 * node id. start empties the current node's map, so data from this node's previous run is dropped
 * before the store is used.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineCacheMap;

/**
 * 集群成员内存存储
 * 每个节点的数据存放在各自的缓存map中
 */
public class ClusterMemberMemoryStore extends AbstractMemberMemoryStore {
    private static final String KEY = "__cluster__member__memory__";
    private static final String KEY_SEPARATOR = "_@_";
    private static final ClusterMemberMemoryStore INSTANCE = new ClusterMemberMemoryStore();


    @Override
    public FineCacheMap<String, Object> getMap(String nodeId) {
        return FineCollections.getInstance().getClient().getCacheMap(getMapName(nodeId));
    }


    /*
     * 根据nodeId获取相应的key
     */
    private String getMapName(String nodeId) {
        return KEY + KEY_SEPARATOR + nodeId;
    }

    @Override
    public void start() {
        // 启动时清空当前节点的数据
        getMap(MachineMarker.currentID()).clear();
    }

    public static ClusterMemberMemoryStore getInstance() {
        return INSTANCE;
    }
}
