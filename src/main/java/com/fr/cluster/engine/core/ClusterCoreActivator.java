/*
 * Starts and stops the cluster core module. start runs only when the config says cluster mode. It
 * marks this node as outside, builds the channel and ClusterCore, and publishes them through
 * ClusterBridge along with the member detector, publish center and both memory stores. stop
 * reverses this: it points the bridge back at empty implementations, then tears down the cluster,
 * transport context, MBean and channel, and shuts the channel factory down. A non-null clusterCore
 * marks the started state.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.EmptyCluster;
import com.fr.cluster.core.EmptyMemberDetector;
import com.fr.cluster.core.EmptyMemberPublishCenter;
import com.fr.cluster.core.EmptyMemberStore;
import com.fr.cluster.core.EmptySharedMemoryStore;
import com.fr.cluster.core.event.ClusterStateChangeEvent;
import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.rpc.base.ClusterInvokerManager;
import com.fr.cluster.engine.transport.ClusterTransportManager;
import com.fr.event.EventDispatcher;
import com.fr.module.Activator;
import com.fr.third.jgroups.JChannel;

/**
 * 集群核心模块初始化
 */
public class ClusterCoreActivator extends Activator {
    private ClusterCore clusterCore;
    private JChannel channel;

    @Override
    public void start() {
        // Outside cluster mode nothing is built and clusterCore stays null, which makes stop
        // return immediately.
        if (!FineClusterConfig.getInstance().isCluster()) {
            return;
        }
        // 连接之前，通知事件，改变节点状态为outside
        EventDispatcher.fire(ClusterStateChangeEvent.StateChanged, ClusterNodeState.OutSide);

        buildCluster();
        ClusterBridge.setCluster(clusterCore);

        // A context is available here because buildCluster uses the builder defaults, which
        // include the RPC step.
        ClusterInvokerManager.getInstance().setContext(clusterCore.getClusterContext());
        ClusterBridge.setMemberDetector(ClusterMemberDetector.getInstance());
        ClusterBridge.setMemberPublishCenter(ClusterMemberPublishCenter.getInstance());
        // Each store is started, clearing leftovers of this node's earlier data, before
        // ClusterBridge exposes it.
        ClusterMemberMemoryStore.getInstance().start();
        ClusterBridge.setMemberStore(ClusterMemberMemoryStore.getInstance());
        ClusterSharedMemoryStore.getInstance().start();
        ClusterBridge.setSharedMemoryStore(ClusterSharedMemoryStore.getInstance());
    }

    /**
     * Bridge entries are switched to empty implementations before the cluster is destroyed.
     * Callers during shutdown then reach the empty versions and not a closing channel. This node's
     * publish board is destroyed here, while the collections are still the cluster's: the member
     * module stops later and would reach the empty one.
     */
    @Override
    public void stop() {
        if (clusterCore == null) {
            return;
        }
        ClusterBridge.setMemberPublishCenter(EmptyMemberPublishCenter.getInstance());
        ClusterMemberPublishCenter.getInstance().stop();
        ClusterBridge.setCluster(EmptyCluster.getInstance());
        ClusterBridge.setMemberDetector(EmptyMemberDetector.getInstance());
        ClusterBridge.setMemberStore(EmptyMemberStore.getInstance());
        ClusterBridge.setSharedMemoryStore(EmptySharedMemoryStore.getInstance());

        destroyCluster();

        // The factory is shut down only after this channel is closed. clusterCore is cleared last,
        // so a second stop returns early.
        JChannelFactory.shutdown();
        clusterCore = null;
    }

    private void buildCluster() {
        // ClusterBuilder.build throws when connect fails, so in that case neither the MBean
        // registration nor the assignment to clusterCore happens.
        channel = JChannelFactory.build(ProtocolStackType.CORE);
        clusterCore = ClusterBuilder.create(channel)
                .build();
        JChannelFactory.registerChannelMBean(channel);
    }

    private void destroyCluster() {
        clusterCore.destroy();
        // The transport context is looked up by the channel's cluster name, so it is removed
        // before close while that name is still at hand.
        ClusterTransportManager.getInstance().removeContext(channel.getClusterName());
        JChannelFactory.unregisterChannelMBean(channel);
        channel.close();
    }
}
