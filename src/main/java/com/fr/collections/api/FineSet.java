package com.fr.collections.api;

import java.util.Set;

/**
 * A set that may be shared by the nodes of a cluster.
 */
public interface FineSet<V> extends Set<V> {
}
