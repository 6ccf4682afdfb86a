/*
 * Quartz calls these methods to find job classes and resources. Each lookup asks the current
 * thread's context loader first and falls back to the loader of this class. initialize does
 * nothing, and the typed loadClass defers to the untyped one.
 */
package com.fr.scheduler;

import com.fr.third.v2.org.quartz.spi.ClassLoadHelper;

import java.io.InputStream;
import java.net.URL;

/**
 * Quartz loads the classes of stored jobs through this helper: from the calling thread's context
 * class loader, which may be a plug-in's, and else from the program's own.
 */
public class QuartzFineClassLoadHelper implements ClassLoadHelper {

    @Override
    public void initialize() {
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                // The false argument loads the class without initializing it. A miss is swallowed
                // here so the fallback below gets a try.
                return Class.forName(name, false, context);
            } catch (ClassNotFoundException ignore) {
                // try the program's own below
            }
        }
        return Class.forName(name, false, getClassLoader());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Class<? extends T> loadClass(String name, Class<T> clazz) throws ClassNotFoundException {
        // The cast is unchecked: the class that is loaded is not checked against clazz.
        return (Class<? extends T>) loadClass(name);
    }

    @Override
    public URL getResource(String name) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        URL url = context == null ? null : context.getResource(name);
        // A null context loader, or one that lacks the resource, falls through to this class's
        // loader, which may also return null.
        return url == null ? getClassLoader().getResource(name) : url;
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        InputStream in = context == null ? null : context.getResourceAsStream(name);
        return in == null ? getClassLoader().getResourceAsStream(name) : in;
    }

    @Override
    public ClassLoader getClassLoader() {
        return QuartzFineClassLoadHelper.class.getClassLoader();
    }
}
