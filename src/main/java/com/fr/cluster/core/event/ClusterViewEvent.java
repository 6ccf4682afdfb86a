/*
 * Declares the events fired when the cluster's membership changes: a new view, a node joining or
 * leaving, and a merge of views; each event carries the object it names.
 */
package com.fr.cluster.core.event;

import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterView;
import com.fr.event.BaseEvent;
import com.fr.event.Event;

/**
 * Changes of the cluster's membership.
 */
public class ClusterViewEvent {

    public static final Event<ClusterView> VIEW_CHANGED = new BaseEvent<ClusterView>();

    public static final Event<ClusterNode> NODE_JOINED = new BaseEvent<ClusterNode>();

    public static final Event<ClusterNode> NODE_LEFT = new BaseEvent<ClusterNode>();

    public static final Event<ClusterMergeView> MERGE_VIEW = new BaseEvent<ClusterMergeView>();
}
