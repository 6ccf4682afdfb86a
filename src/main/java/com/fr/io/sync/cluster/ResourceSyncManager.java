/*
 * Builds and holds the three sync parts for one JGroups channel: the channel, the cluster sender
 * built on it and the receiver for its incoming messages; ResourceSyncHelper.destroy closes all
 * three.
 */
package com.fr.io.sync.cluster;

import com.fr.third.jgroups.JChannel;

/**
 * 资源文件同步器，用于管理集群通道和集群同步
 */
public class ResourceSyncManager {

    private final JChannel jChannel;
    private final ResourceSyncCluster syncCluster;
    private final ResourceSyncReceiver syncReceiver;

    /**
     * 以已有JChannel为基础构造资源文件同步器
     * @param jChannel 已有JChannel
     */
    public ResourceSyncManager(JChannel jChannel) {
        this.jChannel = jChannel;
        // The cluster comes first because the receiver needs it to send replies.
        this.syncCluster = new ResourceSyncCluster(jChannel);
        this.syncReceiver = new ResourceSyncReceiver(jChannel, syncCluster);
    }

    public JChannel getChannel () {
        return jChannel;
    }

    public ResourceSyncCluster getCluster() {
        return syncCluster;
    }

    public ResourceSyncReceiver getSyncReceiver() {
        return syncReceiver;
    }
}
