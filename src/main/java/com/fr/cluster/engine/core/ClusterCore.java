/*
 * Acts as the live Cluster that ClusterCoreActivator publishes through ClusterBridge. It holds the
 * lock factory and RPC context that ClusterBuilder sets after construction, and always reports
 * cluster mode. Config and view are read from other singletons on each call. Name, IP and HTTP
 * port updates are not kept here: each is fired as an UPDATE_NODE_* event carrying a Pair of node
 * id and value.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.core.Cluster;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.engine.base.ClusterCommand;
import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.event.ClusterEventTrigger;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.cluster.engine.transport.context.ClusterContext;
import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.event.EventDispatcher;
import com.fr.event.EventTrigger;
import com.fr.stable.Filter;
import com.fr.stable.collections.combination.Pair;

/**
 * 集群核心类 由ClusterBuilder负责构建
 */
public final class ClusterCore implements Cluster {

    /**
     * Volatile because both fields are set after construction and then read through the getters.
     * Each stays null when the builder skipped its step.
     */
    private volatile ClusterLockFactory lockFactory;
    private volatile ClusterContext clusterContext;

    public ClusterCore() {
    }

    public void setLockFactory(ClusterLockFactory lockFactory) {
        this.lockFactory = lockFactory;
    }

    public ClusterContext getClusterContext() {
        return clusterContext;
    }

    public void setClusterContext(ClusterContext clusterContext) {
        this.clusterContext = clusterContext;
    }

    /**
     * Only clears the lock factory. ClusterCoreActivator removes the transport context and closes
     * the channel separately.
     */
    public void destroy() {
        lockFactory.clear();
    }

    @Override
    public ClusterConfig getConfig() {
        return FineClusterConfig.getInstance();
    }

    @Override
    public boolean isClusterMode() {
        return true;
    }

    @Override
    public ClusterLockFactory getLockFactory() {
        return lockFactory;
    }

    @Override
    public ClusterView getView() {
        return ClusterMemberModule.getClusterView();
    }

    @Override
    public EventTrigger getClusterEventTrigger(Filter<ClusterNode> clusterNodeFilter) {
        return new ClusterEventTrigger(clusterNodeFilter);
    }

    @Override
    public void setNodeName(String id, String name) {
        EventDispatcher.fire(ClusterCommand.UPDATE_NODE_NAME, new Pair(id, name));
    }

    @Override
    public void setNodeIP(String id, String nodeIP) {
        EventDispatcher.fire(ClusterCommand.UPDATE_NODE_IP, new Pair(id, nodeIP));
    }

    /**
     * 设置节点的Http服务端口号
     *
     * @param id           节点id
     * @param nodeHttpPort 端口号
     */
    @Override
    public void setNodeHttpPort(String id, int nodeHttpPort) {
        EventDispatcher.fire(ClusterCommand.UPDATE_NODE_PORT, new Pair(id, nodeHttpPort));
    }
}
