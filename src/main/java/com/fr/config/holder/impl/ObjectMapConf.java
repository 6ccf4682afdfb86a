/*
 * Extends the map holder to object values: each value is stored as an object under "id.key", and
 * the key is decoded back from the row id on read. get, set, put and remove share the loaded cache
 * of instances. put and remove first call materialize, so the default map is written before one
 * entry changes; then they rewrite or delete only that entry's class row and its sub-prefix.
 * elements picks the top-level class rows out of all the rows under the prefix.
 */
package com.fr.config.holder.impl;

import com.fr.config.dao.DaoContext;
import com.fr.config.entity.ClassHelper;
import com.fr.config.entity.Entity;
import com.fr.config.utils.Configs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a map of objects: each value's class at "id.key" in the class table and its holders
 * under "id.key.". Loaded values are kept, so repeated reads give the same objects.
 */
public class ObjectMapConf<T extends Map> extends MapConf<T> {

    private Map<String, Object> loaded = new ConcurrentHashMap<String, Object>();

    public ObjectMapConf(T value, Class keyType, Class valueType) {
        super(value, keyType, valueType);
    }

    @Override
    public T get() {
        if (id == null || DaoContext.getEntityDao().select(id) == null) {
            return value;
        }
        Map result = new HashMap();
        for (ClassHelper helper : elements()) {
            Object element = Configs.load(loaded.get(helper.getId()), helper.getId(), valueType);
            loaded.put(helper.getId(), element);
            // The key is the part of the row id after "id.", so for id "a" and row "a.k" the key
            // is decoded from "k".
            result.put(decode(helper.getId().substring(id.length() + 1), keyType), element);
        }
        return (T) result;
    }

    @Override
    public void set(T value) {
        if (id == null) {
            this.value = value;
            return;
        }
        Map copies = new HashMap();
        for (Object entry : value.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            copies.put(e.getKey(), Configs.snapshot(e.getValue()));
        }
        Configs.deletePrefix(id + ".");
        loaded.clear();
        DaoContext.getEntityDao().saveOrUpdate(new Entity(id, ""));
        for (Object entry : copies.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            String elementId = id + "." + encode(e.getKey());
            loaded.put(elementId, Configs.store(e.getValue(), elementId));
        }
    }

    @Override
    public void put(Object key, Object value) {
        if (id == null) {
            this.value.put(key, value);
            return;
        }
        materialize();
        String elementId = id + "." + encode(key);
        Object copy = Configs.snapshot(value);
        // Both the class row at elementId and everything under "elementId." are cleared, so no
        // holder rows of the old value remain. The trailing dot keeps a sibling key such as "k2"
        // safe when "k" is replaced.
        DaoContext.getClassHelperDao().delete(elementId);
        Configs.deletePrefix(elementId + ".");
        loaded.put(elementId, Configs.store(copy, elementId));
    }

    @Override
    public void remove(Object key) {
        if (id == null) {
            value.remove(key);
            return;
        }
        materialize();
        String elementId = id + "." + encode(key);
        DaoContext.getClassHelperDao().delete(elementId);
        Configs.deletePrefix(elementId + ".");
        loaded.remove(elementId);
    }

    /**
     * The class rows of the map's own values, leaving out those of objects nested in them.
     */
    private List<ClassHelper> elements() {
        List<ClassHelper> rows = new ArrayList<ClassHelper>(DaoContext.getClassHelperDao().find(id + "."));
        // Sorting by id length puts each parent row before the rows nested under it, so the filter
        // below always sees parents first.
        Collections.sort(rows, new Comparator<ClassHelper>() {
            @Override
            public int compare(ClassHelper a, ClassHelper b) {
                return a.getId().length() - b.getId().length();
            }
        });
        List<ClassHelper> result = new ArrayList<ClassHelper>();
        for (ClassHelper row : rows) {
            // A row is dropped when it starts with a kept id plus a dot: of rows a.x and a.x.y,
            // only a.x is kept.
            boolean nested = false;
            for (ClassHelper kept : result) {
                nested |= row.getId().startsWith(kept.getId() + ".");
            }
            if (!nested) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ObjectMapConf<T> cloned = (ObjectMapConf<T>) super.clone();
        Map copies = new HashMap();
        for (Object entry : cloned.value.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            copies.put(e.getKey(), Configs.snapshot(e.getValue()));
        }
        cloned.value = (T) copies;
        // A fresh cache, so the clone does not return this holder's instances.
        cloned.loaded = new ConcurrentHashMap<String, Object>();
        return cloned;
    }
}
