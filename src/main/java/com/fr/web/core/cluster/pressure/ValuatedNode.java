/*
 * Simple mutable holder that pairs a node ID with a float pressure value, as handed out by the
 * pressure views.
 */
package com.fr.web.core.cluster.pressure;

/**
 * 带压力值的节点抽象
 */
public class ValuatedNode {
    /**
     * 节点名
     */
    private String NodeID;

    /**
     * 节点压力值
     */
    private float pressure;

    public ValuatedNode(String nodeID, float pressure) {
        NodeID = nodeID;
        this.pressure = pressure;
    }

    public String getNodeID() {
        return NodeID;
    }

    public void setNodeID(String nodeID) {
        NodeID = nodeID;
    }

    public float getPressure() {
        return pressure;
    }

    public void setPressure(float pressure) {
        this.pressure = pressure;
    }

    @Override
    public String toString() {
        // Renders the ID followed by the pressure, for example node1[pressure:0.5].
        return NodeID + "[pressure:" + pressure + "]";
    }
}
