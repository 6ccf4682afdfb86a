package com.fr.config.holder;

import com.fr.config.dao.DaoContext;
import com.fr.config.entity.Entity;

/**
 * Holder of one configuration value. Unbound, it keeps the value in memory. Once bound to an id
 * (namespace.field), it reads and writes the configuration store, and the value it was built with
 * is the default used while nothing is stored.
 */
public class Conf<T> implements Cloneable {

    protected T value;
    protected Class valueType;
    protected String id;

    public Conf(T value, Class valueType) {
        this.value = value;
        this.valueType = valueType;
    }

    public T get() {
        if (id == null) {
            return value;
        }
        Entity entity = DaoContext.getEntityDao().select(id);
        return entity == null ? value : (T) decode(entity.getValue(), valueType);
    }

    public void set(T value) {
        if (id == null) {
            this.value = value;
        } else {
            DaoContext.getEntityDao().saveOrUpdate(new Entity(id, encode(value)));
        }
    }

    /**
     * Binds this holder to its id in the store.
     */
    public void bind(String id) {
        this.id = id;
    }

    /**
     * Binds this holder to the id and writes the value it holds there.
     */
    public void store(String id) {
        this.id = id;
        set(value);
    }

    /**
     * An unbound copy holding the current value, so changing the copy leaves the store untouched.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Conf<T> cloned = (Conf<T>) super.clone();
        cloned.value = get();
        cloned.id = null;
        return cloned;
    }

    protected static String encode(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Enum ? ((Enum) value).name() : String.valueOf(value);
    }

    protected static Object decode(String text, Class type) {
        if (text == null || type == null || type == String.class) {
            return text;
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == Long.class) {
            return Long.valueOf(text);
        }
        if (type == Float.class) {
            return Float.valueOf(text);
        }
        if (type == Double.class) {
            return Double.valueOf(text);
        }
        if (type.isEnum()) {
            return Enum.valueOf(type, text);
        }
        throw new IllegalArgumentException("cannot store a value of " + type.getName());
    }
}
