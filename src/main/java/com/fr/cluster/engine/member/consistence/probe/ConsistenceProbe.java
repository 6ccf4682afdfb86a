package com.fr.cluster.engine.member.consistence.probe;

/**
 * Sums up one subject of this node, such as its jars, so that nodes can compare the sums.
 */
public interface ConsistenceProbe {

    String getSubject();

    String digest();
}
