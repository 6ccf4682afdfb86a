/*
 * Scopes every store and lock call to one service by passing serviceName as the table name.
 * Storage, lock and name come in through the setters and must be set before any call; until then
 * the fields are null and calls fail. Replacing the storage or lock first calls clean() on the old
 * one when it is CleanCapable. statistics follows the storage only when the storage implements
 * StorageStatistics, and the monitor reads its count.
 */
package com.fr.store.impl;

import com.fr.serialization.Serializer;
import com.fr.store.CleanCapable;
import com.fr.store.Converter;
import com.fr.store.Lock;
import com.fr.store.ServiceMonitor;
import com.fr.store.StateHubService;
import com.fr.store.StorageStatistics;
import com.fr.store.Store;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandardStateHubService implements StateHubService {

    /**
     * 状态仓库
     */
    private Store storage = null;

    /**
     * 统计monitor对象
     */
    private StorageStatistics statistics = null;

    /**
     * 锁对象
     */
    private Lock lock = null;

    /**
     * 当前服务名称，同时作为存储的表名
     */
    private String serviceName;

    @Override
    public <T> void put(String key, T value, final Serializer<T> serializer) throws Exception {
        storage.save(serviceName, key, value, serializer);
    }

    @Override
    public <T> T get(String key, Serializer<T> serializer) throws Exception {
        // Unchecked cast: a wrong T only fails, as a ClassCastException, where the caller uses the
        // result.
        return (T) storage.get(serviceName, key, serializer);
    }

    @Override
    public void put(String key, Object value) throws Exception {
        storage.save(serviceName, key, value);
    }

    @Override
    public <T> void put(String key, T value, final Serializer<T> serializer, int expire) throws Exception {
        // The int expire is widened to long for the store.
        storage.save(serviceName, key, value, serializer, expire);
    }

    @Override
    public void put(String key, Object value, int expire) throws Exception {
        storage.save(serviceName, key, value, expire);
    }

    @Override
    public void delete(String key) throws Exception {
        storage.delete(serviceName, key);
    }

    @Override
    public void deleteAlias(String alias) throws Exception {
        storage.deleteAlias(serviceName, alias);
    }

    @Override
    public <T> T get(String key) throws Exception {
        return (T) storage.get(serviceName, key);
    }

    @Override
    public <T, U> void put(String key, T value, final Converter<U> converter) throws Exception {
        storage.save(serviceName, key, value, converter);
    }

    @Override
    public <T> void put(String key, T value, final String[] alias) throws Exception {
        // Wraps the fixed alias array in a Converter that ignores the value. With MemoryStore, a
        // null or empty array leaves the key with no aliases.
        storage.save(serviceName, key, value, new Converter() {
            @Override
            public String[] createAlias(Object t) {
                return alias;
            }
        });
    }

    @Override
    public <T, U> void put(String key, T value, Converter<U> converter, long expire) throws Exception {
        // Converter and expiry go to the store in one call, so the store decides their order.
        storage.save(serviceName, key, value, converter, expire);
    }

    @Override
    public List<Object> getAlias(String alias) throws Exception {
        return storage.getAlias(serviceName, alias);
    }

    @Override
    public boolean setIfNotExist(String key, Object value) {
        return lock.setIfNotExist(serviceName, key, value);
    }

    @Override
    public boolean deleteLock(String key) {
        return lock.deleteLock(serviceName, key);
    }

    @Override
    public Set<String> keysOfSameAlias(String alias) throws Exception {
        // Whether the set is live or a copy depends on the store; MemoryStore returns its own
        // index set.
        return storage.groupOfSameAlias(serviceName, alias);
    }

    @Override
    public Set<String> aliasesOfKey(String key) throws Exception {
        return storage.aliasesOfKey(serviceName, key);
    }

    @Override
    public void clearAll() {
        storage.clear(serviceName);
    }

    @Override
    public Map<String, Object> getAllEntries() {
        return storage.getAllTableEntries(serviceName);
    }

    @Override
    public ServiceMonitor getMonitor() {
        // Each call builds a new monitor that reads the statistics field when asked, so it follows
        // later setStorage calls and gives 0 while statistics is null.
        return new ServiceMonitor() {
            @Override
            public long getStateCount() {
                if (statistics == null) {
                    return 0;
                }
                return statistics.getCount(serviceName);
            }
        };
    }

    @Override
    public void setStorage(Store storage) {
        if (storage == null) {
            // A null store is rejected before anything changes, so the old store stays in use.
            throw new RuntimeException("storage must be not null");
        }
        // With MemoryStore, clean() stops the old store's clean thread.
        if (this.storage != null && (this.storage instanceof CleanCapable)) {
            ((CleanCapable)this.storage).clean();
        }
        // statistics is often the same object as the old storage, so clean() can run twice;
        // MemoryStore.clean skips the interrupt when the thread is already interrupted.
        if (statistics != null && (statistics instanceof CleanCapable)) {
            ((CleanCapable)statistics).clean();
        }
        this.storage = storage;

        // If the new storage does not implement StorageStatistics, statistics keeps its earlier
        // value.
        if (storage instanceof StorageStatistics) {
            statistics = (StorageStatistics) storage;
        }
    }

    @Override
    public void setServiceName(String serviceName) {
        // The name is the table name, so changing it points every later call at another table
        // without moving any data.
        this.serviceName = serviceName;
    }

    @Override
    public void setLock(Lock lock) {
        if (lock == null) {
            throw new RuntimeException("lock must be not null");
        }
        // The old lock is cleaned before replacement; a lock that is not CleanCapable is simply
        // dropped.
        if (this.lock != null && (this.lock instanceof CleanCapable)) {
            ((CleanCapable)this.lock).clean();
        }
        this.lock = lock;
    }
}
