package com.fr.cluster.engine.member.persistence;

import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.View;
import com.fr.third.jgroups.blocks.ReplicatedHashMap;

import java.util.List;
import java.util.Map;

/**
 * Copies the IP and name of every node record that reaches the replicated map into the node
 * registry in the database, so that a node starting later finds the others.
 */
public class PersistenceNotification implements ReplicatedHashMap.Notification<String, FineClusterNode> {

    @Override
    public void entrySet(String key, FineClusterNode value) {
        ClusterDBPersistence.getInstance().save(value);
    }

    @Override
    public void entryRemoved(String key) {
    }

    @Override
    public void viewChange(View view, List<Address> joined, List<Address> left) {
    }

    @Override
    public void contentsSet(Map<String, FineClusterNode> map) {
        for (FineClusterNode node : map.values()) {
            ClusterDBPersistence.getInstance().save(node);
        }
    }

    @Override
    public void contentsCleared() {
    }
}
