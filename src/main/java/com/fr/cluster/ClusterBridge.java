package com.fr.cluster;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.core.Cluster;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.EmptyCluster;
import com.fr.cluster.lock.ClusterLockFactory;

/**
 * Holds the cluster parts in use: the standalone ones until the cluster core starts.
 */
public class ClusterBridge {

    private static volatile Cluster cluster = EmptyCluster.getInstance();

    public static void setCluster(Cluster current) {
        cluster = current;
    }

    public static ClusterConfig getConfig() {
        return cluster.getConfig();
    }

    public static boolean isClusterMode() {
        return cluster.isClusterMode();
    }

    public static ClusterView getView() {
        return cluster.getView();
    }

    public static ClusterLockFactory getLockFactory() {
        return cluster.getLockFactory();
    }
}
