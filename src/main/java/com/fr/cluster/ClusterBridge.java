package com.fr.cluster;

import com.fr.cluster.core.Cluster;
import com.fr.cluster.core.EmptyCluster;

/**
 * Holds the cluster parts in use: the standalone ones until the cluster core starts.
 */
public class ClusterBridge {

    private static volatile Cluster cluster = EmptyCluster.getInstance();

    public static void setCluster(Cluster current) {
        cluster = current;
    }

    public static boolean isClusterMode() {
        return cluster.isClusterMode();
    }
}
