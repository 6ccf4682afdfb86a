package com.fr.cluster.core;

/**
 * A node of the cluster.
 */
public interface ClusterNode {

    String getID();

    String getName();

    String getIP();

    int getHttpPort();

    ClusterNodeState getState();

    /**
     * Null when the node has no trait of that type.
     */
    NodeTrait getTrait(NodeTrait.Type type);
}
