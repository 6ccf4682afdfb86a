/*
 * Caches remote configuration rows per namespace for one entity type and tracks which namespaces
 * the current transaction has edited. Every read or write first calls checkData, which loads the
 * namespace from a DataFetcher on a cache miss, and then works on the in-memory map. Writes call
 * recordEditing to mark the namespace as edited. A remote EDIT event either drops an unedited
 * namespace from the cache or flags an edited one as conflicting, and a flagged namespace makes
 * collect fail. collect gathers the edited namespaces' rows for commit, and recover discards those
 * namespaces and the edit records after a commit or rollback.
 */
package com.fr.config.dao.remote;

import com.fr.config.ConfigContext;
import com.fr.config.RemoteConfigEvent;
import com.fr.config.dao.DataFetcher;
import com.fr.config.entity.Base;
import com.fr.config.holder.ValidateConfigManger;
import com.fr.config.server.ServerDataFetcher;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.stable.StringUtils;
import com.fr.store.CleanCapable;
import com.fr.transaction.CollectedResult;
import com.fr.workspace.WorkContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * to holder remote table data
 */
public class ConfigAccessor<T extends Base> implements Operator<T>, CleanCapable {

    // 记录哪些配置修改了 出现冲突了
    private Map<String, ConfigDetail> editingTable = new ConcurrentHashMap<String, ConfigDetail>();

    // {命名空间：{id:值}}
    private ConcurrentMap<String, Map<String, T>> data = new ConcurrentHashMap<String, Map<String, T>>();
    /**
     * Handles remote edits by looking up the event's string as a namespace key of the cache; a
     * namespace that was never loaded is ignored.
     */
    private Listener<String> listener = new Listener<String>() {
        @Override
        public void on(Event event, String param) {
            // param:表名
            boolean notify = false;
            try {
                // Locks the same monitor as the synchronized methods, so an event cannot land
                // between a local edit and its recordEditing, or in the middle of collect.
                synchronized (ConfigAccessor.this) {
                    if (data.containsKey(param)) {
                        if (editingTable.containsKey(param)) {
                            // 该表在本地已经被修改，通知本地无法提交，需要重试
                            editingTable.get(param).setConflict(true);
                        } else {//本地没有修改则直接丢弃缓存
                            // Dropping the cache makes the next access reload the namespace
                            // through checkData.
                            data.remove(param);
                            notify = true;
                        }
                    }
                }
            } finally {
                // Revalidation runs after the lock is released and only when the cache was
                // dropped; a null class from ConfigContext skips it.
                if (notify) {
                    Class<? extends Base> clazz = ConfigContext.getConfigClass(param);
                    //重新校验对应的配置类
                    if (clazz != null) {
                        ValidateConfigManger.getInstance().validateConfig(clazz);
                    }
                }
            }
        }
    };

    /**
     * Package-private constructor; each instance subscribes to RemoteConfigEvent.EDIT until clean
     * stops listening.
     */
    ConfigAccessor() {
        EventDispatcher.listen(RemoteConfigEvent.EDIT, listener);
    }

    /**
     * Replaces any row with the same id in the loaded namespace and marks the namespace edited;
     * for example, id "Foo.bar" goes into namespace "Foo". Returns true unless an exception is
     * thrown.
     */
    public synchronized boolean saveOrUpdate(T config) {
        String nameSpace = getConfigNameSpace(config.getId());
        checkData(nameSpace);
        data.get(nameSpace).put(config.getId(), config);
        recordEditing(nameSpace);
        return true;
    }

    /**
     * Loads the namespace on first use, then returns the cached row, or null when the id is
     * absent.
     */
    public synchronized T select(String id) {
        String nameSpace = getConfigNameSpace(id);
        checkData(nameSpace);
        return data.get(nameSpace).get(id);
    }

    /**
     * The prefix is resolved to a namespace first, so it must contain a dot: prefix "Foo.a" loads
     * namespace "Foo" and returns the rows whose ids start with "Foo.a", in the map's iteration
     * order.
     */
    public synchronized List<T> find(String prefix) {
        String nameSpace = getConfigNameSpace(prefix);
        checkData(nameSpace);
        Map<String, T> map = data.get(nameSpace);
        List<T> list = new ArrayList<T>();
        for (Map.Entry<String, T> entry : map.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                list.add(entry.getValue());
            }
        }
        return list;
    }

    public synchronized boolean delete(String id) {
        String nameSpace = getConfigNameSpace(id);
        checkData(nameSpace);
        Map<String, T> entityMap = data.get(nameSpace);
        // Only an actual removal marks the namespace edited, so deleting a missing id leaves the
        // transaction untouched; the result is true either way.
        if (entityMap != null && entityMap.remove(id) != null) {
            recordEditing(nameSpace);
        }
        return true;
    }

    public synchronized boolean deletePrefix(String prefix) {
        String nameSpace = getConfigNameSpace(prefix);
        checkData(nameSpace);
        Map<String, T> entityMap = data.get(nameSpace);
        if (entityMap != null) {
            // Matching keys are gathered first and removed in a second pass, rather than removed
            // while the entry set is being iterated.
            List<String> needRemove = new LinkedList<String>();
            for (Map.Entry<String, T> entry : entityMap.entrySet()) {
                if (entry.getKey().startsWith(prefix)) {
                    needRemove.add(entry.getKey());
                }
            }
            for (String key : needRemove) {
                entityMap.remove(key);
            }
            // As with delete, the namespace is marked edited only when at least one row was
            // removed.
            if (needRemove.size() > 0) {
                recordEditing(nameSpace);
            }
        }
        return true;
    }

    /**
     * The first edit of a namespace creates its ConfigDetail and later edits keep it, so a
     * conflict flag set by the listener stays until recover clears the table. Throws
     * IllegalArgumentException when ConfigContext knows no class for the namespace.
     */
    private void recordEditing(String nameSpace) {
        if (!editingTable.containsKey(nameSpace)) {
            Class<? extends Base> clazz = ConfigContext.getConfigClass(nameSpace);
            if (clazz == null) {
                throw new IllegalArgumentException("Configuration is not initialized");
            }
            editingTable.put(nameSpace, new ConfigDetail(clazz));
        }
    }

    // 本地缓存不存在时通过数据获取器加载
    private void checkData(String nameSpace) {
        // Fetches only on a cache miss; a namespace stays cached until the listener or recover
        // removes it.
        if (!data.containsKey(nameSpace)) {// 本地不存在时才查询
            DataFetcher dataFetcher;
            try {
                // A fetcher registered in the current WorkContext takes precedence, with
                // ServerDataFetcher as the fallback; lookup failures are rethrown unchecked.
                dataFetcher = WorkContext.getCurrent().get(DataFetcher.class);
                if (dataFetcher == null) {
                    dataFetcher = new ServerDataFetcher();
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            List<T> configs = dataFetcher.getConfig(getType(), nameSpace);
            Map<String, T> rows = new ConcurrentHashMap<String, T>();
            if (configs == null || configs.size() == 0) {
                // 即使下面没有数据，存个空数据不用每次都再去服务那里查询
                data.put(nameSpace, new ConcurrentHashMap<String, T>());
                return;
            }

            // Rows are keyed by their own id, so when ids repeat, the last row wins.
            for (T config : configs) {
                rows.put(config.getId(), config);
            }
            data.put(nameSpace, rows);

        }
    }

    /**
     * The namespace is the text before the first dot, so "Foo.bar.baz" gives "Foo"; an empty id or
     * an id without a dot throws IllegalArgumentException.
     */
    private String getConfigNameSpace(String id) {
        if (StringUtils.isEmpty(id)) throw new IllegalArgumentException("id cannot be null");
        int length = id.length();
        for (int i = 0; i < length; i++) {
            if ('.' == id.charAt(i)) {
                return id.substring(0, i);
            }
        }
        throw new IllegalArgumentException("cannot resolve namespace of " + id);
    }

    /**
     * The base version throws; each DAO supplies an anonymous subclass that returns its entity
     * class, which is used for fetching and in collect's result.
     */
    public Class<? extends Base> getType() {
        throw new UnsupportedOperationException("this method must be implemented by subclass");
    }

    //收集对应表中被更新的记录
    //在提交时收集此事务中所有被编辑表对应的记录 用于提交
    @Override
    public synchronized CollectedResult<T> collect() {
        // Throws IllegalStateException as soon as an edited namespace is flagged as conflicting,
        // before any result is built. Otherwise the result holds every cached row of each edited
        // namespace, not only the changed ones, so deleted rows show up by their absence.
        List<T> list = new LinkedList<T>();
        for (Map.Entry<String, ConfigDetail> entry : editingTable.entrySet()) {
            ConfigDetail detail = entry.getValue();
            if (detail.isConflict()) {
                throw new IllegalStateException("config " + detail.getRelatedTable().getName() +
                        " has already edited by server,submit local change may come across conflict,please retry later!");
            }
            Map<String, T> map = data.get(entry.getKey());
            if (map != null) {
                list.addAll(map.values());
            }
        }
        // The related classes go into a HashSet, so each appears once in the result.
        Collection<Class<? extends Base>> classes = new LinkedList<Class<? extends Base>>();
        for (ConfigDetail configDetail : editingTable.values()) {
            classes.add(configDetail.getRelatedTable());
        }
        return new CollectedResult<T>(getType(), list, new HashSet<Class<? extends Base>>(classes));
    }

    /**
     * Called after a commit or rollback: edited namespaces are evicted so the next access reloads
     * them from the fetcher, and then the edit records, conflict flags included, are discarded.
     */
    @Override
    public synchronized void recover() {
        //去掉无效缓存。
        for (String key : editingTable.keySet()) {
            data.remove(key);
        }
        editingTable.clear();
    }

    /**
     * Unsubscribes and empties both maps; DataHolder.clean calls this after detaching the accessor
     * from the transaction manager.
     */
    @Override
    public synchronized void clean() {
        EventDispatcher.stopListen(listener);
        this.editingTable.clear();
        this.data.clear();
        this.listener = null;
    }
}
