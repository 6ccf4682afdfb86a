package com.fr.cluster.core;

/**
 * Something known about a node, kept with its record: the start time (a Long) or the
 * consistency of its data (a Map of ConsistentMessage by subject).
 */
public class NodeTrait {

    private final Object value;

    public NodeTrait(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    public enum Type {
        START_TIME,
        CONSISTENCE
    }
}
