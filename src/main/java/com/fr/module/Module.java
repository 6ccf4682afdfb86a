/*
 * Modules are linked at construction: each child adds itself to its parent's children, and every
 * module shares the root's map of key values. Singletons stay with their own module and are looked
 * up toward the root. start and stop act only on the subtree of the module they are called on,
 * gathered by a preorder depth-first walk. start runs every Prepare before any start. stop walks
 * that list reversed, logs and swallows each activator's failure, and then releases that
 * activator's registrations.
 */
package com.fr.module;

import com.fr.log.FineLoggerFactory;
import com.fr.module.extension.Prepare;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A node of the module tree. Starting a module prepares and then starts its whole subtree, parents
 * before children and siblings in order; stopping goes in reverse.
 * Singletons are found on the module or its parents, values under a key anywhere in the tree.
 */
public class Module {

    private final String name;
    private final Module parent;
    private final Activator activator;
    private final List<Module> children = new ArrayList<Module>();
    private final Map<Class, Object> singletons = new ConcurrentHashMap<Class, Object>();
    /**
     * Every module of one tree holds this same map object, so values added through any module are
     * seen by all of them.
     */
    private final Map<StableKey, List<Object>> mutables;

    Module(String name, Module parent, Activator activator) {
        this.name = name;
        this.parent = parent;
        this.activator = activator;
        this.mutables = parent == null ? new ConcurrentHashMap<StableKey, List<Object>>() : parent.mutables;
        if (activator != null) {
            activator.setModule(this);
        }
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public <T> void setSingleton(Class<T> type, T value) {
        singletons.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T findSingleton(Class<T> type) {
        // Example: the root holds a String singleton and the child has none.
        // child.findSingleton(String.class) misses at the child and returns the root's value. A
        // ConcurrentHashMap cannot hold null values, so a null result means no module on the path
        // had one.
        for (Module module = this; module != null; module = module.parent) {
            Object value = module.singletons.get(type);
            if (value != null) {
                return (T) value;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findMutable(StableKey<T> key) {
        List<Object> values = mutables.get(key);
        // Returns a read-only snapshot. Values added later under the key do not appear in it,
        // which is why executeMutable ends exactly the values it started.
        return values == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>((List<T>) values));
    }

    <T> void addMutable(StableKey<T> key, List<T> values) {
        // Duplicates are kept: adding the same value twice lists it twice.
        mutables.computeIfAbsent(key, k -> new CopyOnWriteArrayList<Object>()).addAll(values);
    }

    public void start() {
        List<Module> modules = collect(new ArrayList<Module>());
        for (Module module : modules) {
            if (module.activator instanceof Prepare) {
                ((Prepare) module.activator).prepare();
            }
        }
        for (Module module : modules) {
            if (module.activator != null) {
                FineLoggerFactory.getLogger().info("Starting module {}", module.name);
                module.activator.start();
            }
        }
    }

    public void stop() {
        List<Module> modules = collect(new ArrayList<Module>());
        Collections.reverse(modules);
        for (Module module : modules) {
            if (module.activator != null) {
                FineLoggerFactory.getLogger().info("Stopping module {}", module.name);
                try {
                    module.activator.stop();
                } catch (Throwable e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
                // Runs even when stop threw, so the activator's endings and event listeners are
                // still undone.
                module.activator.release();
            }
        }
        // contributions are made again by the next start's prepare
        if (parent == null) {
            // Only the root clears the map, because the whole tree shares it. Stopping a subtree
            // leaves every contributed value in place.
            mutables.clear();
        }
    }

    private List<Module> collect(List<Module> modules) {
        modules.add(this);
        for (Module child : children) {
            child.collect(modules);
        }
        return modules;
    }
}
