/*
 * Static factory for configuration holders: plain values, objects, and collections or maps of
 * plain values or of objects, each given its default and the types of what it holds.
 */
package com.fr.config.holder.factory;

import com.fr.config.holder.Conf;
import com.fr.config.holder.impl.ColConf;
import com.fr.config.holder.impl.MapConf;
import com.fr.config.holder.impl.ObjConf;
import com.fr.config.holder.impl.ObjectColConf;
import com.fr.config.holder.impl.ObjectMapConf;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the holders of configuration fields; the value given is the default.
 */
public final class Holders {

    /**
     * Private, so the class is never instantiated.
     */
    private Holders() {
    }

    /**
     * A null default is held as text.
     */
    public static <T> Conf<T> simple(T value) {
        // The runtime class of the default becomes the stored type, so simple(5L) decodes as Long
        // while simple(null) decodes as text.
        return new Conf<T>(value, value == null ? String.class : value.getClass());
    }

    public static <T> Conf<T> obj(T value, Class<T> type) {
        return new ObjConf<T>(value, type);
    }

    public static <T extends Collection> ColConf<T> collection(T value, Class elementType) {
        return new ColConf<T>(value, elementType);
    }

    public static <T extends Map> MapConf<T> map(T value, Class keyType, Class valueType) {
        return new MapConf<T>(value, keyType, valueType);
    }

    public static <T extends Collection> ObjectColConf<T> objCollection(T value, Class elementType) {
        return new ObjectColConf<T>(value, elementType);
    }

    public static <T extends Map> ObjectMapConf<T> objMap(T value, Class keyType, Class valueType) {
        return new ObjectMapConf<T>(value, keyType, valueType);
    }
}
