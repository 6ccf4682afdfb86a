/*
 * Keeps entries in a concurrent backing map and, when a write comes from plugin-influenced code,
 * records the written key against that plugin's direct context through the inherited
 * addWriteLockTask bookkeeping. Reads run under the inherited read lock. Plugin-influenced puts,
 * removals and clear run under the write lock, while puts with no plugin influence reach the
 * backing map under the read lock only. Removal drops both the record and the entry, and
 * innerRemove lets the base class start that same path.
 */
package com.fr.plugin.solution.sandbox.collection;

import com.fr.plugin.context.PluginContext;
import com.fr.plugin.solution.sandbox.PluginInfluenceDetector;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class DefaultSandboxMap<K, V> extends AbstractSandboxCollection<K> implements Map<K, V> {

    /**
     * Holds every visible entry; being a ConcurrentHashMap it rejects null keys and values, so
     * putting either throws NullPointerException.
     */
    private final Map<K, V> availableMap = new ConcurrentHashMap<K, V>();

    DefaultSandboxMap() {

    }

    /**
     * Copies the given entries with no plugin check, so none of them is recorded against a
     * context.
     */
    DefaultSandboxMap(Map<K, V> map) {
        this.availableMap.putAll(map);
    }

    /**
     * Returns the previous value, with or without plugin influence.
     */
    private V put(final K key, final V value, final PluginInfluenceDetector detector) {
        // With no plugin influence there is nothing to record, so the write lock is skipped and
        // such puts may overlap, each kept atomic by the backing map.
        if (!detector.hasPluginInfluence()) {
            return putToAvailableMap(key, value);
        }
        return safeLock(writeLock, new AbstractSandboxLockExecutor<V>() {
            @Override
            public V execute() {
                PluginContext directContext = detector.getDirectContext();
                // When the detector finds no direct context, nothing is stored, and the value the
                // key keeps is returned.
                if (directContext != null) {
                    V previous = putToAvailableMap(key, value);
                    addWriteLockTask(key, directContext);
                    return previous;
                }
                return availableMap.get(key);
            }
        });
    }

    /**
     * Takes only the read lock; the backing map's put returns the replaced value, or null for a
     * new key.
     */
    private V putToAvailableMap(final K key, final V value) {
        return safeLock(readLock, new AbstractSandboxLockExecutor<V>() {
            @Override
            public V execute() {
                return availableMap.put(key, value);
            }
        });
    }

    @Override
    public V put(K key, V value) {
        return put(key, value, PluginInfluenceDetector.create());
    }

    @Override
    public void putAll(final Map<? extends K, ? extends V> m) {
        safeLock(writeLock, new AbstractSandboxLockExecutor<Void>() {
            @Override
            public Void execute() {
                // One detector is made for the whole batch and reused for each entry, all inside a
                // single write-locked section.
                PluginInfluenceDetector detector = PluginInfluenceDetector.create();
                for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
                    put(entry.getKey(), entry.getValue(), detector);
                }
                return null;
            }
        });
    }

    @Override
    public V remove(final Object key) {
        return safeLock(writeLock, new AbstractSandboxLockExecutor<V>() {
            @Override
            public V execute() {
                // The record is dropped before the entry; the cast to K is unchecked and not
                // tested at run time, so a key of another type reaches removePair as is.
                removePair((K) key);
                return availableMap.remove(key);
            }
        });
    }

    @Override
    protected void innerRemove(Object key) {
        // Routing through remove keeps record and entry removal together under the write lock.
        remove(key);
    }

    @Override
    public void clear() {
        safeLock(writeLock, new AbstractSandboxLockExecutor<Void>() {
            @Override
            public Void execute() {
                clearPairs();
                availableMap.clear();
                return null;
            }
        });
    }

    @Override
    public int size() {
        // This and the other read methods hold the read lock only while the backing map answers.
        return safeLock(readLock, new AbstractSandboxLockExecutor<Integer>() {
            @Override
            public Integer execute() {
                return availableMap.size();
            }
        });
    }

    @Override
    public boolean isEmpty() {
        return safeLock(readLock, new AbstractSandboxLockExecutor<Boolean>() {
            @Override
            public Boolean execute() {
                return availableMap.isEmpty();
            }
        });
    }

    @Override
    public boolean containsKey(final Object key) {
        return safeLock(readLock, new AbstractSandboxLockExecutor<Boolean>() {
            @Override
            public Boolean execute() {
                return availableMap.containsKey(key);
            }
        });
    }

    @Override
    public boolean containsValue(final Object value) {
        return safeLock(readLock, new AbstractSandboxLockExecutor<Boolean>() {
            @Override
            public Boolean execute() {
                return availableMap.containsValue(value);
            }
        });
    }

    @Override
    public V get(final Object key) {
        return safeLock(readLock, new AbstractSandboxLockExecutor<V>() {
            @Override
            public V execute() {
                return availableMap.get(key);
            }
        });
    }

    @Override
    public Set<K> keySet() {
        // Returns a live view: the lock covers only fetching it, later iteration sees concurrent
        // changes, and removals through the view bypass removePair.
        return safeLock(readLock, new AbstractSandboxLockExecutor<Set<K>>() {
            @Override
            public Set<K> execute() {
                return availableMap.keySet();
            }
        });
    }

    @Override
    public Collection<V> values() {
        return safeLock(readLock, new AbstractSandboxLockExecutor<Collection<V>>() {
            @Override
            public Collection<V> execute() {
                return availableMap.values();
            }
        });
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return safeLock(readLock, new AbstractSandboxLockExecutor<Set<Entry<K, V>>>() {
            @Override
            public Set<Entry<K, V>> execute() {
                return availableMap.entrySet();
            }
        });
    }
}
