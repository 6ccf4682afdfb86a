/*
 * Stores string messages in one cache map per cluster node. Publishing and removal always go to
 * the map of the current machine's id, while getPublishMessage reads from the map of whatever
 * member id it is given, so each node writes only its own board but can read any other node's
 * board. Subclasses supply the map through getMap, and start and stop do nothing at this level.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.core.MemberPublishCenter;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.collections.api.FineCacheMap;

/**
 * 集群成员通信消息中心
 * 通过FineCollections 实现消息存储.
 * <p>
 * 通过不同的集合实现该类，可以提供集群通信的另外一种实现方式
 */
public abstract class AbstractMemberPublishCenter implements MemberPublishCenter {
    private static final String KEY = "__cluster__member__publish__";
    private static final String KEY_SEPARATOR = "_@_";

    /**
     * The timeout is passed straight to the cache map's put; the overload below calls put without
     * one.
     */
    @Override
    public void publish(String key, String message, long timeout) {
        getMap(MachineMarker.currentID())
                .put(key, message, timeout);
    }

    @Override
    public void publish(String key, String message) {
        getMap(MachineMarker.currentID())
                .put(key, message);
    }

    @Override
    public void removeMessage(String key) {
        getMap(MachineMarker.currentID()).remove(key);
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

    /**
     * Reads the named member's map rather than the current node's. ClusterMemberDetector reads
     * another node's heartbeat this way.
     */
    @Override
    public String getPublishMessage(String key, String memberId) {
        return getMap(memberId).get(key);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * 获取节点对应的通知消息缓存map
     *
     * @param nodeId 节点id
     */
    public abstract FineCacheMap<String, String> getMap(String nodeId);

}
