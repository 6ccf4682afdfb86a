package com.fr.cluster.base;

/**
 * The cluster settings of this node.
 */
public interface ClusterConfig {

    /**
     * Whether the program starts as a node of a cluster.
     */
    boolean isCluster();
}
