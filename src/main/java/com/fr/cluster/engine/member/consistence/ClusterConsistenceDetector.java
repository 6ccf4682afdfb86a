package com.fr.cluster.engine.member.consistence;

/**
 * Checks that a joining node runs the same program as the others.
 */
public interface ClusterConsistenceDetector {
}
