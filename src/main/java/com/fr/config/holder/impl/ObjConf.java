/*
 * Keeps one object in a holder. While unbound, get and set only touch the field. Once bound, get
 * goes through Configs.load, which swaps in a new instance only when the stored class differs from
 * the current one. Set stores an unbound snapshot after clearing everything under "id.".
 */
package com.fr.config.holder.impl;

import com.fr.config.holder.Conf;
import com.fr.config.utils.Configs;

/**
 * Holds one object whose own holders are stored under this holder's id, with its class in the
 * class table.
 */
public class ObjConf<T> extends Conf<T> {

    public ObjConf(T value, Class valueType) {
        super(value, valueType);
    }

    @Override
    public T get() {
        if (id != null) {
            value = (T) Configs.load(value, id, valueType);
        }
        return value;
    }

    @Override
    public void set(T value) {
        if (id == null) {
            this.value = value;
        } else {
            // The copy is made before the prefix is cleared, so it is taken while the old rows
            // still exist.
            Object copy = Configs.snapshot(value);
            Configs.deletePrefix(id + ".");
            this.value = (T) Configs.store(copy, id);
        }
    }

    @Override
    public void bind(String id) {
        super.bind(id);
        Configs.bindFields(value, id);
    }

    @Override
    public void store(String id) {
        this.id = id;
        Configs.store(value, id);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ObjConf<T> cloned = (ObjConf<T>) super.clone();
        cloned.value = (T) Configs.snapshot(cloned.value);
        return cloned;
    }
}
