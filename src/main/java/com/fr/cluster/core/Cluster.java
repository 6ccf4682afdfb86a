package com.fr.cluster.core;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.event.EventTrigger;
import com.fr.stable.Filter;

/**
 * The cluster this node takes part in.
 */
public interface Cluster {

    ClusterConfig getConfig();

    boolean isClusterMode();

    ClusterView getView();

    ClusterLockFactory getLockFactory();

    /**
     * Fires events on every node the filter accepts.
     */
    EventTrigger getClusterEventTrigger(Filter<ClusterNode> filter);

    void setNodeName(String id, String name);

    void setNodeIP(String id, String ip);

    void setNodeHttpPort(String id, int port);
}
