package com.fr.cluster.core;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.engine.core.lock.StandaloneLockFactory;
import com.fr.cluster.lock.ClusterLockFactory;

/**
 * The cluster of a node that runs alone.
 */
public class EmptyCluster implements Cluster {

    private static final EmptyCluster INSTANCE = new EmptyCluster();

    public static EmptyCluster getInstance() {
        return INSTANCE;
    }

    private static final ClusterConfig STANDALONE = new ClusterConfig() {
        @Override
        public boolean isCluster() {
            return false;
        }
    };

    private EmptyCluster() {
    }

    @Override
    public ClusterConfig getConfig() {
        return STANDALONE;
    }

    @Override
    public boolean isClusterMode() {
        return false;
    }

    @Override
    public ClusterView getView() {
        return EmptyClusterView.getInstance();
    }

    @Override
    public ClusterLockFactory getLockFactory() {
        return StandaloneLockFactory.getInstance();
    }
}
