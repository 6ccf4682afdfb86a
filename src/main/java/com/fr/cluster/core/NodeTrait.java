package com.fr.cluster.core;

import java.io.Serializable;

/**
 * Something known about a node, kept with its record: the start time (a Long) or the
 * consistency of its data (a Map of ConsistentMessage by subject). Traits of comparable values
 * compare by value.
 */
public class NodeTrait implements Comparable<NodeTrait>, Serializable {

    private final Object value;

    public NodeTrait(Object value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compareTo(NodeTrait other) {
        return ((Comparable<Object>) value).compareTo(other.value);
    }

    public enum Type {
        START_TIME,
        CONSISTENCE
    }
}
