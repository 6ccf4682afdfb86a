/*
 * Both methods return a new DefaultSandboxMap, either empty or built from the given map, typed
 * only as a Map.
 */
package com.fr.plugin.solution.sandbox.collection;

import java.util.Map;

/**
 * Creates the sandbox collections.
 */
public class SandboxCollectionFactory {

    public static <K, V> Map<K, V> createMap() {
        return new DefaultSandboxMap<K, V>();
    }

    public static <K, V> Map<K, V> createMap(Map<K, V> map) {
        return new DefaultSandboxMap<K, V>(map);
    }
}
