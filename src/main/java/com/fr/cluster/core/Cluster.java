package com.fr.cluster.core;

/**
 * The cluster this node takes part in.
 */
public interface Cluster {

    boolean isClusterMode();
}
