/*
 * Holds one node's record: id, name, IP, HTTP port, state and a map of traits by type. The setters
 * are package-private, so changes go through the persistence class, which copies a record, edits
 * the copy and puts it back into the replicated map. A new record starts with a START_TIME trait
 * set to the current clock time and an empty CONSISTENCE map. Equality and hash use only the id,
 * so a record equals any ClusterNode with the same id.
 */
package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.NodeTrait;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The record of a node in the replicated node map. A record is changed on a copy that is then
 * put back, so every node gets the change. Nodes are equal when their ids are.
 */
public class FineClusterNode implements ClusterNode, Serializable {

    private final String id;
    private String name;
    private String ip;
    private int httpPort;
    private ClusterNodeState state = ClusterNodeState.NotStarted;
    private final Map<NodeTrait.Type, NodeTrait> traits = new HashMap<NodeTrait.Type, NodeTrait>();

    public FineClusterNode(String id, String name, int httpPort) {
        this.id = id;
        this.name = name;
        this.httpPort = httpPort;
        // The master is the node with the earliest start time, so a record made later ranks after
        // older ones.
        traits.put(NodeTrait.Type.START_TIME, new NodeTrait(System.currentTimeMillis()));
        traits.put(NodeTrait.Type.CONSISTENCE, new NodeTrait(new HashMap<String, Object>()));
    }

    /**
     * The copy's constructor sets a fresh start time, but putAll then overwrites it with this
     * record's traits. The copy therefore keeps the original start time. The trait objects
     * themselves are shared between the two records.
     */
    FineClusterNode copy() {
        FineClusterNode copy = new FineClusterNode(id, name, httpPort);
        copy.ip = ip;
        copy.state = state;
        copy.traits.putAll(traits);
        return copy;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    @Override
    public String getIP() {
        return ip;
    }

    void setIP(String ip) {
        this.ip = ip;
    }

    @Override
    public int getHttpPort() {
        return httpPort;
    }

    void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    @Override
    public ClusterNodeState getState() {
        return state;
    }

    void setState(ClusterNodeState state) {
        this.state = state;
    }

    @Override
    public NodeTrait getTrait(NodeTrait.Type type) {
        return traits.get(type);
    }

    void setTrait(NodeTrait.Type type, NodeTrait trait) {
        traits.put(type, trait);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing through getID lets a record match any ClusterNode implementation with the same
        // id, not just another FineClusterNode.
        return obj instanceof ClusterNode && id.equals(((ClusterNode) obj).getID());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + id + ", " + ip + ":" + httpPort + ", " + state + ")";
    }
}
