/*
 * Serves as the single cluster of a node running alone: there is no cluster mode, the view is the
 * empty one, locks come from StandaloneLockFactory, and events go only to this node's
 * EventDispatcher. Node updates are ignored because there are no other nodes to tell.
 */
package com.fr.cluster.core;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.core.lock.StandaloneLockFactory;
import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.EventTrigger;
import com.fr.event.Null;
import com.fr.stable.Filter;

/**
 * The cluster of a node that runs alone: events fire on this node only, and node updates have
 * nowhere to go.
 */
public class EmptyCluster implements Cluster {

    private static final EmptyCluster INSTANCE = new EmptyCluster();

    /**
     * One shared trigger that passes each call straight to EventDispatcher, synchronously or
     * asynchronously to match the call.
     */
    private static final EventTrigger LOCAL_TRIGGER = new EventTrigger() {
        @Override
        public void fire(Event<Null> event) {
            EventDispatcher.fire(event);
        }

        @Override
        public <T> void fire(Event<T> event, T param) {
            EventDispatcher.fire(event, param);
        }

        @Override
        public void asyncFire(Event<Null> event) {
            EventDispatcher.asyncFire(event);
        }

        @Override
        public <T> void asyncFire(Event<T> event, T param) {
            EventDispatcher.asyncFire(event, param);
        }
    };

    public static EmptyCluster getInstance() {
        return INSTANCE;
    }

    private EmptyCluster() {
    }

    @Override
    public ClusterConfig getConfig() {
        // The settings still come from FineClusterConfig, so its isCluster answer follows the
        // configuration while isClusterMode below stays false.
        return FineClusterConfig.getInstance();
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

    @Override
    public EventTrigger getClusterEventTrigger(Filter<ClusterNode> filter) {
        // The node filter is ignored, because this node is the only one that could match.
        return LOCAL_TRIGGER;
    }

    @Override
    public void setNodeName(String id, String name) {
    }

    @Override
    public void setNodeIP(String id, String ip) {
    }

    @Override
    public void setNodeHttpPort(String id, int port) {
    }
}
