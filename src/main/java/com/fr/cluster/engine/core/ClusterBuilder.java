/*
 * Assembles a ClusterCore around a JGroups channel supplied by the caller. The setters choose the
 * cluster name and whether to record this node's IP, create a lock factory and create an RPC
 * context. build installs a view listener, connects the channel under the chosen name, then runs
 * the enabled steps in that order. Every view the channel accepts is fired again as a REFRESH
 * event through EventDispatcher.
 */
package com.fr.cluster.engine.core;

import com.fr.cluster.core.Cluster;
import com.fr.cluster.engine.base.ClusterCommand;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.core.lock.LockFactoryProviderService;
import com.fr.cluster.engine.transport.DefaultClusterContextBuilder;
import com.fr.cluster.engine.transport.context.ClusterContext;
import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.Event;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.ReceiverAdapter;
import com.fr.third.jgroups.View;
import com.fr.third.jgroups.stack.IpAddress;

/**
 * 负责Cluster的构建
 */
public class ClusterBuilder {
    /**
     * All three steps default to on, so create(channel).build() with no setters records the IP and
     * builds both the lock factory and the RPC context.
     */
    private boolean updateIp = true;
    private boolean buildRpc = true;
    private boolean buildLock = true;
    private String clusterName;
    private JChannel channel;

    public static ClusterBuilder create(JChannel JChannel) {
        return new ClusterBuilder(JChannel);
    }

    private ClusterBuilder(JChannel channel) {
        this.channel = channel;
    }

    public ClusterBuilder setClusterName(String clusterName) {
        this.clusterName = clusterName;
        return this;
    }

    public ClusterBuilder setUpdateIp(boolean updateIp) {
        this.updateIp = updateIp;
        return this;
    }

    public ClusterBuilder setBuildRpc(boolean buildRpc) {
        this.buildRpc = buildRpc;
        return this;
    }

    public ClusterBuilder setBuildLock(boolean buildLock) {
        this.buildLock = buildLock;
        return this;
    }

    /**
     * The receiver is set before connecting so the view from the first connect also fires REFRESH.
     * A failed connect is logged and thrown, so no cluster is built on an unconnected channel. The
     * IP step reads the channel's view, so it comes after connect.
     */
    public ClusterCore build() {
        channel.setReceiver(new ReceiverAdapter() {
            @Override
            public void viewAccepted(View new_view) {
                viewEvent(new_view);
            }
        });
        ClusterCore cluster = new ClusterCore();
        try {
            connect();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
        if (updateIp) {
            updateCurrentIP(cluster);
        }
        if (buildLock) {
            cluster.setLockFactory(buildClusterLockFactory());
        }
        if (buildRpc) {
            cluster.setClusterContext(buildClusterContext());
        }
        return cluster;
    }

    /**
     * Maps the current machine id to a member address in the channel's current view and sends it
     * down the stack as a GET_PHYSICAL_ADDRESS event. The IpAddress that comes back supplies the
     * host string. setNodeIP on ClusterCore stores nothing itself; it fires UPDATE_NODE_IP for
     * listeners.
     */
    private void updateCurrentIP(Cluster cluster) {
        FineLoggerFactory.getLogger().info("current node id is:{}", MachineMarker.currentID());

        IpAddress ip = (IpAddress) channel.down(new Event(Event.GET_PHYSICAL_ADDRESS, ClusterEngineUtils.transformAddress(MachineMarker
                .currentID(), channel.getView().getMembers())));
        cluster.setNodeIP(MachineMarker.currentID(), ip.getIpAddress().getHostAddress());
    }

    private void connect() throws Exception {
        channel.connect(getChannelName());
    }

    /**
     * A null or empty name is replaced by the CORE stack type's name and written back to
     * clusterName, so the channel connects under that default.
     */
    private String getChannelName() {
        if (StringUtils.isEmpty(clusterName)) {
            clusterName = ProtocolStackType.CORE.getName();
        }
        return clusterName;
    }

    private ClusterLockFactory buildClusterLockFactory() {
        return LockFactoryProviderService.getInstance().createFactory();
    }

    /**
     * The RPC context wraps the same channel, with refresh events turned on.
     */
    private ClusterContext buildClusterContext() {
        return DefaultClusterContextBuilder.create(channel)
                .setTriggerRefreshEvent(true)
                .build();
    }

    /**
     * The REFRESH payload is the whole accepted View, so listeners receive the full member list of
     * each view change.
     */
    private void viewEvent(View view) {
        EventDispatcher.fire(ClusterCommand.REFRESH, view);
        FineLoggerFactory.getLogger().info("viewAccepted {}", view);
    }
}
