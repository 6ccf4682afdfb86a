package com.fr.collections.standalone.map;

import com.fr.collections.api.FineCacheMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map of this JVM whose entries put with a timeout are gone once it has passed.
 */
public class StandaloneCacheMap<K, V> extends ConcurrentHashMap<K, V> implements FineCacheMap<K, V> {

    private final Map<Object, Long> deadlines = new ConcurrentHashMap<Object, Long>();

    /**
     * The name tells maps apart across nodes; a map of one JVM needs none.
     */
    public StandaloneCacheMap(String name) {
    }

    @Override
    public V put(K key, V value, long timeout) {
        V old = put(key, value);
        deadlines.put(key, System.currentTimeMillis() + timeout);
        return old;
    }

    @Override
    public V put(K key, V value) {
        deadlines.remove(key);
        return super.put(key, value);
    }

    @Override
    public V get(Object key) {
        Long deadline = deadlines.get(key);
        if (deadline != null && deadline < System.currentTimeMillis()) {
            remove(key);
            return null;
        }
        return super.get(key);
    }

    @Override
    public V remove(Object key) {
        deadlines.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        deadlines.clear();
        super.clear();
    }

    @Override
    public void destroy() {
        clear();
    }
}
