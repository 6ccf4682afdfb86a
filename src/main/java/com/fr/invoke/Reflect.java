package com.fr.invoke;

import com.fr.third.org.apache.commons.lang3.ClassUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fluent reflection: wraps a class or an object, and each call wraps its result.
 * Failures are thrown as ReflectException.
 */
public class Reflect {

    private final Object object;
    private final boolean isClass;

    private Reflect(Object object, boolean isClass) {
        this.object = object;
        this.isClass = isClass;
    }

    /**
     * Wraps the class of that name; ReflectException when it cannot be loaded.
     */
    public static Reflect on(String className) {
        try {
            return on(Class.forName(className));
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ReflectException(e);
        }
    }

    public static Reflect on(Class<?> clazz) {
        return new Reflect(clazz, true);
    }

    /**
     * The wrapped object, or the wrapped class.
     */
    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    /**
     * New instance of the wrapped class through its no-argument constructor, even a private one.
     */
    public Reflect create() {
        try {
            Constructor<?> constructor = type().getDeclaredConstructor();
            constructor.setAccessible(true);
            return new Reflect(constructor.newInstance(), false);
        } catch (InvocationTargetException e) {
            throw new ReflectException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ReflectException(e);
        }
    }

    /**
     * Calls the method of that name whose parameters take the arguments: a static method when a class is wrapped, else an instance method. The result
     * is wrapped; a void method gives this wrapper back.
     */
    public Reflect call(String name, Object... args) {
        Object target = isClass ? null : object;
        // Declarations are tried from the runtime class upwards, so a method of a class that is
        // not accessible here is reached through the public class that declares it.
        for (Class<?> c = type(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.getName().equals(name) || !fits(method.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    Object result = method.invoke(target, args);
                    return method.getReturnType() == void.class ? this : new Reflect(result, false);
                } catch (IllegalAccessException e) {
                    // try the declaration in a superclass
                } catch (InvocationTargetException e) {
                    throw new ReflectException(e.getCause());
                }
            }
        }
        throw new ReflectException("No accessible method " + name + " in " + type().getName());
    }

    private Class<?> type() {
        return isClass ? (Class<?>) object : object.getClass();
    }

    /**
     * Arguments fit when each is assignable to its parameter with boxing; null fits any object
     * parameter.
     */
    private static boolean fits(Class<?>[] types, Object[] args) {
        return types.length == args.length && ClassUtils.isAssignable(ClassUtils.toClass(args), types, true);
    }
}
