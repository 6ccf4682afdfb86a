/*
 * Keeps receivers in memory, keyed by their ID, in a concurrent map. Saving a receiver whose ID is
 * already present replaces the earlier one.
 */
package com.fr.cluster.engine.transport.context.impl;

import com.fr.cluster.engine.transport.context.ClusterMessageReceiver;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiverRepo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FineClusterReceiverRepo implements ClusterMessageReceiverRepo {
    private final Map<String, ClusterMessageReceiver> map = new ConcurrentHashMap<String, ClusterMessageReceiver>();

    @Override
    public ClusterMessageReceiver get(String name) {
        return map.get(name);
    }

    @Override
    public void save(ClusterMessageReceiver receiver) {
        // A null receiver is ignored rather than stored.
        if (receiver == null) {
            return;
        }

        map.put(receiver.getID(), receiver);
    }
}
