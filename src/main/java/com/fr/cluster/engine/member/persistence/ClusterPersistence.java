package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.NodeTrait;

/**
 * The shared record of the cluster's nodes.
 */
public interface ClusterPersistence {

    void updateNodeTrait(String nodeId, NodeTrait trait);
}
