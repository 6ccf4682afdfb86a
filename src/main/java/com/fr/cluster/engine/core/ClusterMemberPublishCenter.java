/*
 * Backs the publish center with FineCollections cache maps, one per node id. Because each map name
 * is built only from the id, any node can reach another node's board. stop destroys the current
 * node's map; ClusterCoreActivator calls it right after taking this center off the bridge.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineCacheMap;

public class ClusterMemberPublishCenter extends AbstractMemberPublishCenter {
    private static final ClusterMemberPublishCenter INSTANCE = new ClusterMemberPublishCenter();

    public static ClusterMemberPublishCenter getInstance() {
        return INSTANCE;
    }

    private static final String KEY = "__cluster__member__publish__";
    private static final String KEY_SEPARATOR = "_@_";

    @Override
    public FineCacheMap<String, String> getMap(String nodeId) {
        return FineCollections.getInstance().getClient().getCacheMap(getMapName(nodeId));
    }


    /*
     * 根据key和nodeId编码一个key
     */
    private String encodeKey(String nodeId, String key) {
        return KEY + KEY_SEPARATOR + nodeId + KEY_SEPARATOR + key;
    }

    /*
     * 根据nodeId获取相应的key
     */
    private String getMapName(String nodeId) {
        return KEY + KEY_SEPARATOR + nodeId;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        getMap(MachineMarker.currentID()).destroy();
    }
}
