package com.fr.config.holder.impl;

import com.fr.config.dao.DaoContext;
import com.fr.config.dao.EntityDao;
import com.fr.config.entity.Entity;
import com.fr.config.holder.Conf;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a map of plain values: a marker row at the holder's id and one row per entry at
 * "id.key". Without the marker the default map is returned.
 */
public class MapConf<T extends Map> extends Conf<T> {

    protected Class keyType;

    public MapConf(T value, Class keyType, Class valueType) {
        super(value, valueType);
        this.keyType = keyType;
    }

    @Override
    public T get() {
        EntityDao dao = DaoContext.getEntityDao();
        if (id == null || dao.select(id) == null) {
            return value;
        }
        Map result = new HashMap();
        for (Entity entity : dao.find(id + ".")) {
            result.put(decode(entity.getId().substring(id.length() + 1), keyType), decode(entity.getValue(), valueType));
        }
        return (T) result;
    }

    @Override
    public void set(T value) {
        if (id == null) {
            this.value = value;
            return;
        }
        EntityDao dao = DaoContext.getEntityDao();
        dao.deletePrefix(id + ".");
        dao.saveOrUpdate(new Entity(id, ""));
        for (Object entry : value.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            dao.saveOrUpdate(new Entity(id + "." + encode(e.getKey()), encode(e.getValue())));
        }
    }

    public Object get(Object key) {
        return get().get(key);
    }

    public boolean containsKey(Object key) {
        return get().containsKey(key);
    }

    public void put(Object key, Object value) {
        if (id == null) {
            this.value.put(key, value);
        } else {
            materialize();
            DaoContext.getEntityDao().saveOrUpdate(new Entity(id + "." + encode(key), encode(value)));
        }
    }

    public void remove(Object key) {
        if (id == null) {
            value.remove(key);
        } else {
            materialize();
            DaoContext.getEntityDao().delete(id + "." + encode(key));
        }
    }

    /**
     * Stores the default map first when nothing is stored yet, so one change keeps the rest.
     */
    protected void materialize() {
        if (DaoContext.getEntityDao().select(id) == null) {
            set(value);
        }
    }
}
