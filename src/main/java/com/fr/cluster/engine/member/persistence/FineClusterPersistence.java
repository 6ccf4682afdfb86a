/*
 * Writes node records into the replicated map. Each change is made on a copy that is then put back
 * whole, so the map holds and replicates the new value. Every update method is synchronized on
 * this instance, so read-copy-put sequences from this node do not interleave. getNode and copyOf
 * give null for an unknown id, and the update methods then do nothing.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.core.PortDetectorService;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.third.jgroups.blocks.ReplicatedHashMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the node records in the replicated node map, which every member holds a copy of.
 */
public class FineClusterPersistence implements ClusterPersistence {

    private final ReplicatedHashMap<String, FineClusterNode> nodeMap;

    public FineClusterPersistence(ReplicatedHashMap<String, FineClusterNode> nodeMap) {
        this.nodeMap = nodeMap;
    }

    /**
     * Null when no node has that id.
     */
    public FineClusterNode getNode(String nodeId) {
        // A null id gives null instead of being looked up in the map.
        return nodeId == null ? null : nodeMap.get(nodeId);
    }

    @Override
    public synchronized void updateCurrentNode(ClusterNodeState state) {
        String id = MachineMarker.currentID();
        FineClusterNode node = nodeMap.get(id);
        // whenever the node stands outside (it starts, or leaves), its record starts again with a new start time
        node = node == null || state == ClusterNodeState.OutSide
                ? renew(node, id) : node.copy();
        node.setState(state);
        nodeMap.put(id, node);
    }

    private FineClusterNode renew(FineClusterNode old, String id) {
        // The name and port come from the machine marker and the port detector, not from the old
        // record.
        FineClusterNode node = new FineClusterNode(id, MachineMarker.currentName(), PortDetectorService.getDetectorPort());
        if (old != null) {
            node.setIP(old.getIP());
        }
        return node;
    }

    @Override
    public synchronized void updateConnectivity(ClusterView view) {
        Set<String> ids = new HashSet<String>();
        for (ClusterNode node : view.listNodes()) {
            ids.add(node.getID());
        }
        // A view member keeps its state. A missing node is rewritten only when it is not already
        // NotStarted, so unchanged records are not put back. Example: the view lists A and B, and
        // the map holds A, B and C with C as Member; only C is copied and set to NotStarted.
        for (Map.Entry<String, FineClusterNode> entry : nodeMap.entrySet()) {
            FineClusterNode node = entry.getValue();
            if (!ids.contains(entry.getKey()) && node.getState() != ClusterNodeState.NotStarted) {
                node = node.copy();
                node.setState(ClusterNodeState.NotStarted);
                nodeMap.put(entry.getKey(), node);
            }
        }
    }

    @Override
    public synchronized void updateNodeName(String nodeId, String name) {
        FineClusterNode node = copyOf(nodeId);
        if (node != null) {
            node.setName(name);
            nodeMap.put(nodeId, node);
        }
    }

    @Override
    public synchronized void updateNodeIp(String nodeId, String ip) {
        FineClusterNode node = copyOf(nodeId);
        if (node != null) {
            node.setIP(ip);
            nodeMap.put(nodeId, node);
        }
    }

    @Override
    public synchronized void updateNodeHttpPort(String nodeId, Integer port) {
        FineClusterNode node = copyOf(nodeId);
        if (node != null) {
            node.setHttpPort(port);
            nodeMap.put(nodeId, node);
        }
    }

    /**
     * The trait replaces the one of its kind: a Long is the start time, anything else the
     * consistency of the node's data.
     */
    @Override
    public synchronized void updateNodeTrait(String nodeId, NodeTrait trait) {
        FineClusterNode node = copyOf(nodeId);
        if (node != null) {
            // Example: new NodeTrait(System.currentTimeMillis()) holds a Long and goes under
            // START_TIME. A trait holding a map, like the constructor's consistency trait, goes
            // under CONSISTENCE.
            node.setTrait(trait.get() instanceof Long ? NodeTrait.Type.START_TIME : NodeTrait.Type.CONSISTENCE, trait);
            nodeMap.put(nodeId, node);
        }
    }

    /**
     * Returning a copy leaves the stored record untouched until the edited copy is put back.
     */
    private FineClusterNode copyOf(String nodeId) {
        FineClusterNode node = getNode(nodeId);
        return node == null ? null : node.copy();
    }
}
