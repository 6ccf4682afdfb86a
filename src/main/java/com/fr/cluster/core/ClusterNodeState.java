package com.fr.cluster.core;

/**
 * Where a node stands in the cluster: not started, started but outside, or a member.
 */
public enum ClusterNodeState {
    NotStarted,
    OutSide,
    Member
}
