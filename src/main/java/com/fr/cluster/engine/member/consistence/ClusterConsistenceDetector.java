package com.fr.cluster.engine.member.consistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.member.consistence.probe.ConsistenceProbe;

/**
 * Checks that a joining node runs the same program as the others.
 */
public interface ClusterConsistenceDetector {

    void registerProbe(ConsistenceProbe probe);

    /**
     * Compares the current node with the reference node, which is null when there is none.
     */
    void detect(ClusterNode refer, ClusterNode current);
}
