package com.fr.cluster.core.event;

import com.fr.cluster.core.ClusterNode;
import com.fr.event.BaseEvent;
import com.fr.event.Event;

/**
 * Steps of this node's way into the cluster.
 */
public class ClusterLifecycle {

    /**
     * This node has joined and handed the cluster's tools to its tickets.
     */
    public static final Event<ClusterNode> AfterApproach = new BaseEvent<ClusterNode>();
}
