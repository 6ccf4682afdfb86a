package com.fr.config.utils;

import com.fr.config.Configuration;
import com.fr.config.Identifier;
import com.fr.config.dao.DaoContext;
import com.fr.config.entity.ClassHelper;
import com.fr.config.holder.Conf;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Binds holder fields to their ids in the configuration store: a field is stored under
 * "namespace.name", where name is its {@link Identifier} or else the field name; the holders of
 * a held object go under "holderId.name".
 */
public class Configs {

    /**
     * Binds every holder of the configuration under its namespace. Two holders with the same name
     * are an error.
     */
    public static void checkField(Class type, Configuration config, String nameSpace) {
        bindFields(config, nameSpace);
    }

    public static void bindFields(Object owner, String prefix) {
        if (owner != null) {
            for (Map.Entry<String, Conf> entry : confFields(owner).entrySet()) {
                entry.getValue().bind(prefix + "." + entry.getKey());
            }
        }
    }

    /**
     * Writes an unbound object under the id: its class, then its holders' values.
     */
    public static Object store(Object owner, String id) {
        if (owner != null) {
            DaoContext.getClassHelperDao().saveOrUpdate(new ClassHelper(id, owner.getClass().getName()));
            for (Map.Entry<String, Conf> entry : confFields(owner).entrySet()) {
                entry.getValue().store(id + "." + entry.getKey());
            }
        }
        return owner;
    }

    /**
     * The object stored under the id: the current one while its class is the stored class,
     * otherwise a new instance of the stored class bound to the id. Without a stored class the
     * current object is kept.
     */
    public static Object load(Object current, String id, Class type) {
        ClassHelper helper = DaoContext.getClassHelperDao().select(id);
        if (helper == null || (current != null && current.getClass().getName().equals(helper.getClassName()))) {
            return current;
        }
        try {
            Object loaded = Class.forName(helper.getClassName(), true, type.getClassLoader()).newInstance();
            bindFields(loaded, id);
            return loaded;
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + helper.getClassName() + " of " + id, e);
        }
    }

    public static void deletePrefix(String prefix) {
        DaoContext.getEntityDao().deletePrefix(prefix);
        DaoContext.getClassHelperDao().deletePrefix(prefix);
    }

    /**
     * An unbound copy with the current values.
     */
    public static Object snapshot(Object value) {
        try {
            return value instanceof UniqueKey ? ((UniqueKey) value).clone() : value;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces each holder of the object by an unbound copy with its current value.
     */
    public static void cloneFields(Object owner) throws CloneNotSupportedException {
        try {
            for (Field field : fields(owner.getClass())) {
                Conf conf = (Conf) field.get(owner);
                if (conf != null) {
                    field.set(owner, conf.clone());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Conf> confFields(Object owner) {
        Map<String, Conf> result = new LinkedHashMap<String, Conf>();
        try {
            for (Field field : fields(owner.getClass())) {
                Conf conf = (Conf) field.get(owner);
                if (conf != null) {
                    Identifier identifier = field.getAnnotation(Identifier.class);
                    String name = identifier == null ? field.getName() : identifier.value();
                    if (result.containsKey(name)) {
                        throw new IllegalStateException(owner.getClass().getName() + " has two holders named " + name);
                    }
                    result.put(name, conf);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static Set<Field> fields(Class type) {
        Set<Field> fields = new LinkedHashSet<Field>();
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && Conf.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
