package com.fr.cluster.core;

import com.fr.stable.Filter;
import com.fr.third.jgroups.View;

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

    /**
     * A new list each time, so callers may sort it.
     */
    List<ClusterNode> listNodes();

    List<ClusterNode> listNodes(Filter<ClusterNode> filter);

    /**
     * Takes the members of a new channel view.
     */
    void refresh(View view);
}
