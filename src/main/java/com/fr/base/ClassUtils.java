package com.fr.base;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class helpers.
 */
public class ClassUtils {

    /**
     * Every interface the class implements, through its superclasses and superinterfaces too.
     */
    public static Set<Class<?>> getInterfaces(Class<?> clazz) {
        Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                interfaces.add(i);
                interfaces.addAll(getInterfaces(i));
            }
        }
        return Collections.unmodifiableSet(interfaces);
    }
}
