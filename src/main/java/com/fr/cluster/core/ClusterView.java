package com.fr.cluster.core;

import com.fr.stable.Filter;

import java.util.List;

/**
 * The nodes of the cluster as this node sees them.
 */
public interface ClusterView {

    ClusterNode getCurrent();

    /**
     * Null when no node has that id.
     */
    ClusterNode getNodeById(String id);

    List<ClusterNode> listNodes(Filter<ClusterNode> filter);
}
