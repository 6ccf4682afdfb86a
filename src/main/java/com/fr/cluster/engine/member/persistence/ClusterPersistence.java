package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.NodeTrait;

/**
 * The shared record of the cluster's nodes.
 */
public interface ClusterPersistence {

    /**
     * Records this node's state, creating its record on first use.
     */
    void updateCurrentNode(ClusterNodeState state);

    /**
     * Marks the recorded nodes the view no longer lists as not started.
     */
    void updateConnectivity(ClusterView view);

    void updateNodeName(String nodeId, String name);

    void updateNodeIp(String nodeId, String ip);

    void updateNodeHttpPort(String nodeId, Integer port);

    void updateNodeTrait(String nodeId, NodeTrait trait);
}
