package com.fr.cluster.engine.assist.monitor.impl.time;

/**
 * Reads the clock of a node.
 */
public interface ClusterTimeMeasure {

    /**
     * The node's current time in milliseconds.
     */
    long getCurrentTime(String nodeID);
}
