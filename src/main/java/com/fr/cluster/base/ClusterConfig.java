package com.fr.cluster.base;

/**
 * The settings of the cluster this node belongs to.
 */
public interface ClusterConfig {

    /**
     * Whether this node is set to run in a cluster.
     */
    boolean isCluster();
}
