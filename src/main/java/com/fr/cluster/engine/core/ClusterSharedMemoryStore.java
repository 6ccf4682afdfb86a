/*
 * Shares one cluster-wide map among all nodes, while each node keeps a cluster list, named after
 * its own id, of the keys it inserted first. put adds only absent keys and records them in that
 * list, and isSelf and getSelfKeys read the list. start uses whatever the list holds from an
 * earlier run to remove those keys from the shared map.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.collections.FineCollections;
import com.fr.collections.api.FineList;
import com.fr.collections.api.FineMap;

import java.util.HashSet;
import java.util.Set;

/**
 * 集群成员共享内存存储
 * 共享Map存储数据, 每个节点用各自的列表记录自己放入的key
 *
 */
public class ClusterSharedMemoryStore extends AbstractSharedMemoryStore {
    private static final String MAP_NAME = "__cluster_clear_self_memory__";
    private static final String KEY = "__clear_self_key__";
    private static final String KEY_SEPARATOR = "_@_";
    private static final ClusterSharedMemoryStore INSTANCE = new ClusterSharedMemoryStore();

    private ClusterSharedMemoryStore() {
    }


    @Override
    public FineMap<String, Object> getMap() {
        return FineCollections.getInstance().getClient().getMap(MAP_NAME);
    }

    private FineList<String> getList() {
        return FineCollections.getInstance().getClient().getList(getListName(MachineMarker.currentID()));
    }


    public static ClusterSharedMemoryStore getInstance() {
        return INSTANCE;
    }

    /*
     * 根据nodeId获取相应的key
     */
    private String getListName(String nodeId) {
        return KEY + KEY_SEPARATOR + nodeId;
    }

    @Override
    public void start() {
        FineList<String> clearSelfList = getList();
        FineMap<String, Object> valueMap = getMap();
        //如某个节点非正常关闭, 则把这个节点自己put的缓存清除
        if (null != clearSelfList && !clearSelfList.isEmpty()) {
            // Keys are copied to an array and the list is cleared before the removals, so the loop
            // walks a fixed snapshot rather than the live cluster list.
            String[] keys = clearSelfList.toArray(new String[clearSelfList.size()]);
            clearSelfList.clear();
            for (String key : keys) {
                valueMap.remove(key);
            }
        }
    }

    /**
     * 如果当前k-v没有则放入, 并记录为当前节点放入的key
     */
    @Override
    public void put(String key, Object value) {
        FineList<String> clearSelfList = getList();
        //代表put成功，第一次put这个key, 需要记录下来
        if (null == getMap().putIfAbsent(key, value)) {
            clearSelfList.add(key);
        }
    }

    /**
     * 判断slowKey是否是自己放的
     *
     */
    @Override
    public boolean isSelf(String slowKey) {
        return getList().contains(slowKey);
    }

    /**
     * 得到自己add的slowKeys
     *
     */
    @Override
    public Set<String> getSelfKeys() {
        // Copied into a new HashSet, so duplicate entries in the list collapse and changes to the
        // result do not reach the list.
        return new HashSet<String>(getList());
    }
}
