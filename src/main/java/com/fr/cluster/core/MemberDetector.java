package com.fr.cluster.core;

/**
 * Tells whether nodes of the cluster are alive.
 */
public interface MemberDetector {

    boolean alive(ClusterNode node);

    /**
     * Whether a node other than this one is alive.
     */
    boolean isExistOtherNode();
}
