package com.fr.cluster.core.event;

import com.fr.cluster.core.ClusterNodeState;
import com.fr.event.BaseEvent;
import com.fr.event.Event;

/**
 * This node's state in the cluster changed.
 */
public class ClusterStateChangeEvent {

    public static final Event<ClusterNodeState> StateChanged = new BaseEvent<ClusterNodeState>();
}
