package com.fr.cluster.core;

/**
 * The view after partitions of the cluster merged again.
 */
public class ClusterMergeView {
}
