package com.fr.cluster.engine.member.controller;

/**
 * Leads this node into and out of the cluster.
 */
public interface ClusterNodeController {

    /**
     * Hands the cluster's tools to the tickets and makes this node a member.
     */
    void approach();

    void leave();

    /**
     * Lets the tickets catch up with the master node, as after a merge.
     */
    void catchUpWith();
}
