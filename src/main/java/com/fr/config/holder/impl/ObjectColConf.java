/*
 * Stores a collection of objects one element at a time. get returns the default collection until
 * the marker row at id exists. After that it rebuilds a list from the class rows in index order
 * and reuses cached instances through Configs.load. set snapshots every element, clears the prefix
 * and the cache, writes the marker, then stores each copy at its index.
 */
package com.fr.config.holder.impl;

import com.fr.config.dao.DaoContext;
import com.fr.config.entity.ClassHelper;
import com.fr.config.entity.Entity;
import com.fr.config.utils.Configs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds a collection of objects: each element's class at "id.index" in the class table and its
 * holders under "id.index.". Loaded elements are kept, so repeated reads give the same objects.
 */
public class ObjectColConf<T extends Collection> extends ColConf<T> {

    /**
     * Instances by element id, shared by get and set; set clears it whenever it rewrites the rows.
     */
    private Map<String, Object> loaded = new ConcurrentHashMap<String, Object>();

    public ObjectColConf(T value, Class elementType) {
        super(value, elementType);
    }

    @Override
    public T get() {
        if (id == null || DaoContext.getEntityDao().select(id) == null) {
            return value;
        }
        List result = new ArrayList();
        for (ClassHelper helper : sortByIndex(DaoContext.getClassHelperDao().find(id + "."), id + ".")) {
            // Passing the cached instance lets load keep it while its class still matches the
            // stored class, so "id.0" gives the same object on every read.
            Object element = Configs.load(loaded.get(helper.getId()), helper.getId(), valueType);
            loaded.put(helper.getId(), element);
            result.add(element);
        }
        return (T) result;
    }

    @Override
    public void set(T value) {
        if (id == null) {
            this.value = value;
            return;
        }
        // All copies are taken before deletePrefix removes the rows under this id.
        List copies = new ArrayList();
        for (Object element : value) {
            copies.add(Configs.snapshot(element));
        }
        Configs.deletePrefix(id + ".");
        loaded.clear();
        DaoContext.getEntityDao().saveOrUpdate(new Entity(id, ""));
        int i = 0;
        for (Object copy : copies) {
            // Indexes start at 0, so three elements go to id.0, id.1 and id.2.
            String elementId = id + "." + i++;
            loaded.put(elementId, Configs.store(copy, elementId));
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ObjectColConf<T> cloned = (ObjectColConf<T>) super.clone();
        List copies = new ArrayList();
        for (Object element : cloned.value) {
            copies.add(Configs.snapshot(element));
        }
        cloned.value = (T) copies;
        // A fresh cache keeps the clone from handing out this holder's instances.
        cloned.loaded = new ConcurrentHashMap<String, Object>();
        return cloned;
    }
}
