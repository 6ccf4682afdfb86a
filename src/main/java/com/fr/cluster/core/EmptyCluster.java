package com.fr.cluster.core;

/**
 * The cluster of a node that runs alone.
 */
public class EmptyCluster implements Cluster {

    private static final EmptyCluster INSTANCE = new EmptyCluster();

    public static EmptyCluster getInstance() {
        return INSTANCE;
    }

    private EmptyCluster() {
    }

    @Override
    public boolean isClusterMode() {
        return false;
    }
}
