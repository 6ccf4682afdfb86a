package com.fr.cluster.core;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.lock.ClusterLockFactory;

/**
 * The cluster this node takes part in.
 */
public interface Cluster {

    ClusterConfig getConfig();

    boolean isClusterMode();

    ClusterView getView();

    ClusterLockFactory getLockFactory();
}
