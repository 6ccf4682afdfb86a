package com.fr.collections.api;

import java.util.Map;

/**
 * A map that may be shared by the nodes of a cluster.
 */
public interface FineMap<K, V> extends Map<K, V> {
}
