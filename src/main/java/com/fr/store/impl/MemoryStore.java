/*
 * Keeps values in JVM memory per table and key, with optional per-key expiry and two-way alias
 * indexes, all in concurrent maps. Every save goes through the plain save, which first drops the
 * key's earlier expiry record and aliases; timed and converter saves then add their own. get
 * returns null for an expired key. A daemon thread started in the constructor wakes every five
 * minutes to delete expired keys, until clean() interrupts it. Per-table maps are created lazily
 * with double-checked locking on this.
 */
package com.fr.store.impl;

import com.fr.serialization.Serializer;
import com.fr.store.CacheKey;
import com.fr.store.CleanCapable;
import com.fr.store.Converter;
import com.fr.store.StateProcessor;
import com.fr.store.StorageStatistics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * jvm内存cache，缓存数据不具备持久性
 *
 */
public class MemoryStore extends AbstractStore implements CleanCapable, StorageStatistics {

    /**
     * 模拟二维空间，A的值是B，B：C的值是D，通过B，C可以唯一定位到D
     */
    private Map<String, Map<String, Object>> storage = new ConcurrentHashMap<String, Map<String, Object>>();

    /**
     * 存放的key值都带有过期时间
     */
    private Map<String, Map<String, CacheKey>> expireKeyManager = new ConcurrentHashMap<String, Map<String, CacheKey>>();

    /**
     * 两层含义：每张表有没有关联别名；对于确定的别名有几个对应的stateID
     */
    private Map<String, Map<String, Set<String>>> aliasKeyIndex = new ConcurrentHashMap<String, Map<String, Set<String>>>();

    /**
     * 两层含义：每张表有没有用别名；每个表对应key的别名列表
     */
    private Map<String, Map<String, Set<String>>> keyAliasIndex = new ConcurrentHashMap<String, Map<String, Set<String>>>();

    /**
     * 检查是否过期的线程
     */
    private Thread cleanThread = new CheckStateThread(MemoryStore.class.getName() + " state clean Thread");

    /**
     * Each instance starts its own clean thread, so every new MemoryStore adds one sleeping daemon
     * thread.
     */
    public MemoryStore() {
        cleanThread.start();
    }

    @Override
    public void clean() {
        // The interrupt wakes the thread from sleep and run's InterruptedException handler ends
        // the loop. If it arrives during a cleaning pass, the flag stays set and the next sleep
        // throws at once.
        if (!cleanThread.isInterrupted()) {
            cleanThread.interrupt();
        }
    }

    /**
     * Expiry is checked before the value is read. An expired key gives null even though its value
     * stays in storage until delete or the clean thread removes it. A key with no CacheKey never
     * expires.
     */
    @Override
    public Object get(String tableName, String key) throws Exception {
        //先判断是否过期了
        Map<String, CacheKey> expris = expireKeyManager.get(tableName);
        if (expris != null) {
            CacheKey cacheKey = expris.get(key);
            if (cacheKey != null) {
                if (cacheKey.isExpire()) {
                    return null;
                }
                // Reached only when the key has not expired, so an expired key's CacheKey is never
                // updated by a read.
                cacheKey.update();
            }
        }

        Map<String, Object> entries = storage.get(tableName);
        if (entries == null) {
            return null;
        }
        return entries.get(key);
    }

    /**
     * The serializer is ignored: values are kept as the objects passed in.
     */
    @Override
    public Object get(String tableName, String key, Serializer serializer) throws Exception {
        return get(tableName, key);
    }

    @Override
    public void save(String tableName, String key, Object value) throws Exception {
        Map<String, Object> entries = storage.get(tableName);
        if (entries == null) {
            // The second get inside the lock stops two threads that both saw null from each
            // putting a table map, where the loser's entries would be lost.
            synchronized (this) {//table的创建需要同步
                entries = storage.get(tableName);
                if (entries == null) {
                    entries = new ConcurrentHashMap<String, Object>();
                    storage.put(tableName, entries);
                }
            }
        }
        // The expiry and aliases of an earlier save of the key go, as in delete; the saves with
        // an expiry or aliases add theirs after this one.
        removeExpiryAndAliases(tableName, key);
        entries.put(key, value);
    }

    @Override
    public void save(String tableName, String key, Object value, Serializer serializer) throws Exception {
        save(tableName, key, value);
    }

    /**
     * 保存value和key，并记录此key的过期时间
     *
     * @param key    最小单元唯一标识
     * @param value  object
     * @param expire 过期时长，当前时间 + expire为到期时间，如果过了到期时间，状态失效
     */
    @Override
    public void save(String tableName, String key, Object value, long expire) throws Exception {
        // The value is stored before the expiry record. A later save without expire drops this
        // CacheKey, so the value no longer expires.
        save(tableName, key, value);
        // The CacheKey is added after the value, so for a moment a concurrent get can see the
        // value without an expiry.
        Map<String, CacheKey> states = expireKeyManager.get(tableName);
        if (states == null) {
            synchronized (this) {
                states = expireKeyManager.get(tableName);
                if (states == null) {
                    states = new ConcurrentHashMap<String, CacheKey>();
                    expireKeyManager.put(tableName, states);
                }
            }
        }

        // Start time is taken now, so a resave restarts the expiry countdown from this moment.
        states.put(key, new CacheKey(expire, System.currentTimeMillis()));
    }

    @Override
    public void save(String tableName, String key, Object value, Serializer serializer, long expire) throws Exception {
        save(tableName, key, value, expire);
    }

    /**
     * Null checks let this run on an unknown table or key without error.
     */
    @Override
    public void delete(String tableName, String key) {
        //先删除数据本身
        Map<String, Object> keyValues = storage.get(tableName);
        if (keyValues != null) {
            keyValues.remove(key);
        }
        removeExpiryAndAliases(tableName, key);
    }

    /**
     * Removes the expiry record, then the key's forward alias set, then the key from each alias's
     * reverse set. Alias entries left with no keys stay in the reverse index.
     */
    private void removeExpiryAndAliases(String tableName, String key) {
        //删除对应的过期信息
        Map<String, CacheKey> map = expireKeyManager.get(tableName);
        if (map != null) {
            map.remove(key);
        }

        //删除别名
        Map<String, Set<String>> allIndex = keyAliasIndex.get(tableName);
        if (allIndex != null) {
            Set<String> alias = allIndex.remove(key);
            if (alias != null) {//先删除正向别名索引，再删除逆向别名索引
                for (String aliasOne : alias) {
                    Map<String, Set<String>> all = aliasKeyIndex.get(tableName);
                    if (all != null) {
                        Set<String> uniqueKeies = all.get(aliasOne);
                        if (uniqueKeies != null) {
                            uniqueKeies.remove(key);
                        }
                    }
                }
            }
        }
    }

    /**
     * The alias entry is removed before its keys are deleted, and each delete also strips that key
     * from its other aliases. Example: alias a maps to k1 and k2, and k1 also has alias b;
     * afterwards k1 and k2 are gone and b's set no longer holds k1.
     */
    @Override
    public void deleteAlias(String tableName, String alias) {
        Map<String, Set<String>> all = aliasKeyIndex.get(tableName);
        if (all != null) {
            Set<String> allKeys = all.remove(alias);
            if (allKeys != null) {
                for (String key : allKeys) {
                    delete(tableName, key);
                }
            }
        }
    }

    @Override
    public void save(String tableName, String key, Object value, Converter converter) throws Exception {
        // Checked before anything is stored; if createAlias throws, the table is left unchanged.
        if (converter == null) {
            throw new NullPointerException("covert cannot be null");
        }
        String[] aliases = converter.createAlias(value);
        save(tableName, key, value);
        // Saving the key again drops its old aliases first (in the plain save), so only these
        // stay; a null or empty array leaves it with none.
        if (aliases != null && aliases.length > 0) {//state对应的别名
            //需要先正向索引
            Map<String, Set<String>> normal = keyAliasIndex.get(tableName);
            if (normal == null) {
                synchronized (this) {
                    normal = keyAliasIndex.get(tableName);
                    if (normal == null) {
                        normal = new ConcurrentHashMap<String, Set<String>>();
                        keyAliasIndex.put(tableName, normal);
                    }
                }
            }
            Set<String> alias = normal.get(key);
            if (alias == null) {//没有别名
                synchronized (this) {
                    alias = normal.get(key);
                    if (alias == null) {
                        // CopyOnWriteArraySet lets removeExpiryAndAliases iterate a snapshot while
                        // other threads add aliases.
                        alias = new CopyOnWriteArraySet<String>();
                        normal.put(key, alias);
                    }
                }
            }
            for (String aliasOne : aliases) {//state关联的多个别名
                if (!alias.contains(aliasOne)) {
                    alias.add(aliasOne);
                }
            }

            //需要逆向索引，方便通过别名查询state
            for (String aliasOne : aliases) {
                Map<String, Set<String>> groupOfAlias = aliasKeyIndex.get(tableName);
                if (groupOfAlias == null) {
                    synchronized (this) {
                        groupOfAlias = aliasKeyIndex.get(tableName);
                        if (groupOfAlias == null) {
                            groupOfAlias = new ConcurrentHashMap<String, Set<String>>();
                            aliasKeyIndex.put(tableName, groupOfAlias);
                        }
                    }
                }
                Set<String> uniqueKeys = groupOfAlias.get(aliasOne);
                if (uniqueKeys == null) {
                    synchronized (this) {
                        uniqueKeys = groupOfAlias.get(aliasOne);
                        if (uniqueKeys == null) {
                            uniqueKeys = new CopyOnWriteArraySet<String>();
                            groupOfAlias.put(aliasOne, uniqueKeys);
                        }
                    }
                }
                if (!uniqueKeys.contains(key)) {
                    uniqueKeys.add(key);
                }
            }
        }
    }

    @Override
    public void save(String tableName, String key, Object value, Converter converter, long expire) throws Exception {
        // The value and aliases are written before the expiry, in the same order as the timed
        // plain save.
        save(tableName, key, value, converter);
        Map<String, CacheKey> states = expireKeyManager.get(tableName);
        if (states == null) {
            synchronized (this) {
                states = expireKeyManager.get(tableName);
                if (states == null) {
                    states = new ConcurrentHashMap<String, CacheKey>();
                    expireKeyManager.put(tableName, states);
                }
            }
        }

        states.put(key, new CacheKey(expire, System.currentTimeMillis()));
    }

    /**
     * Returns null when the table has no alias index or the alias is unknown, but an empty list
     * when all its keys are missing or expired. Each kept key calls get twice, so each goes
     * through the expiry check twice.
     */
    @Override
    public List<Object> getAlias(String tableName, String alias) throws Exception {
        Map<String, Set<String>> groupOfAlias = aliasKeyIndex.get(tableName);
        if (groupOfAlias == null) {
            return null;
        }
        Set<String> keys = groupOfAlias.get(alias);
        if (keys == null) {
            return null;
        }
        List<Object> states = new LinkedList<Object>();
        for (String key : keys) {
            if (get(tableName, key) != null) {
                states.add(get(tableName, key));
            }
        }
        return states;
    }

    /**
     * Returns the index's own set for the alias, not a copy, so later alias changes show through
     * it; a new empty HashSet is returned when there is none.
     */
    @Override
    public Set<String> groupOfSameAlias(String tableName, String alias) throws Exception {
        return getMembers(alias, aliasKeyIndex.get(tableName));
    }

    /**
     * 获取map中member对应的集合
     *
     * @param member 字符串
     * @param map    集合
     * @return member对应的集合，不存在时返回空集合
     */
    private Set<String> getMembers(String member, Map<String, Set<String>> map) {
        if (map == null) {
            return new HashSet<String>();
        }
        Set<String> keys = map.get(member);
        if (keys == null) {
            return new HashSet<String>();
        }
        return keys;
    }


    @Override
    public Set<String> aliasesOfKey(String tableName, String key) throws Exception {
        return getMembers(key, keyAliasIndex.get(tableName));
    }

    /**
     * Holds the same lock as table creation, so a table cannot be re-created halfway through
     * removing its four maps.
     */
    @Override
    public void clear(String tableName) {
        synchronized (this) {
            storage.remove(tableName);
            aliasKeyIndex.remove(tableName);
            expireKeyManager.remove(tableName);
            keyAliasIndex.remove(tableName);
        }
    }

    /**
     * Gives the live table map, expired but not yet removed entries included; a new empty HashMap
     * is returned for an unknown table.
     */
    @Override
    public Map<String, Object> getAllTableEntries(String tableName) {
        Map<String, Object> entries = storage.get(tableName);
        if (entries == null) {
            return new HashMap<String, Object>();
        }
        return entries;
    }

    /**
     * Expired entries count until the clean thread or delete removes them.
     */
    @Override
    public long getCount(String tableName) {
        Map<String, Object> entries = storage.get(tableName);
        if (entries == null) {
            return 0;
        }

        return entries.size();
    }

    /**
     * Swaps in four empty maps without stopping the clean thread, which reads the expireKeyManager
     * field again on its next pass.
     */
    @Override
    public void restart() {
        storage = new ConcurrentHashMap<String, Map<String, Object>>();
        expireKeyManager = new ConcurrentHashMap<String, Map<String, CacheKey>>();
        aliasKeyIndex = new ConcurrentHashMap<String, Map<String, Set<String>>>();
        keyAliasIndex = new ConcurrentHashMap<String, Map<String, Set<String>>>();
    }

    /**
     * tableName-uniqueKey
     */
    private class UniqueKey {
        /**
         * Pairs a table name and key so removeExpireState can delete them after it stops
         * iterating.
         */
        String tableName;
        String key;

        public UniqueKey(String tableName, String key) {
            this.tableName = tableName;
            this.key = key;
        }
    }

    /**
     * Inner class, so it reads the enclosing store's current maps and calls its delete.
     */
    class CheckStateThread extends Thread implements StateProcessor {

        /**
         * 每隔五分钟清理一次
         */
        private int fiveMinutes = 1000 * 60 * 5;

        public CheckStateThread(String name) {
            super(name);
            // As a daemon, the thread does not keep the JVM running.
            setDaemon(true);
        }

        @Override
        public void removeExpireState() {
            // Two passes: the expired keys are collected first and deleted afterwards, so delete
            // does not change the maps being iterated.
            List<UniqueKey> waitToDel = new LinkedList<UniqueKey>();
            for (Map.Entry<String, Map<String, CacheKey>> expireAll : expireKeyManager.entrySet()) {
                String tableName = expireAll.getKey();
                for (Map.Entry<String, CacheKey> states : expireAll.getValue().entrySet()) {
                    if (states.getValue().isExpire()) {
                        waitToDel.add(new UniqueKey(tableName, states.getKey()));
                    }
                }
            }
            for (UniqueKey key : waitToDel) {
                delete(key.tableName, key.key);
            }
        }

        @Override
        public void run() {
            // Only an interrupt ends the loop; any other Throwable is swallowed so that one failed
            // pass does not stop later passes.
            while (true) {
                try {
                    Thread.sleep(fiveMinutes);
                    removeExpireState();
                } catch (InterruptedException ignore) {
                    break;
                } catch (Throwable ignore) {

                }
            }
        }
    }
}
