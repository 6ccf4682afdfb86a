package com.fr.module;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.module.listener.AbstractStableKeyExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a module does when it starts and stops. It reaches the rest of the tree through its module.
 */
public abstract class Activator {

    private Module module;
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final List<Runnable> endings = new ArrayList<Runnable>();

    public abstract void start();

    public abstract void stop();

    void setModule(Module module) {
        this.module = module;
    }

    public <T> T findSingleton(Class<T> type) {
        return module.findSingleton(type);
    }

    public <T> List<T> findMutable(StableKey<T> key) {
        return module.findMutable(key);
    }

    @SafeVarargs
    public final <T> void addMutable(StableKey<T> key, T... values) {
        module.addMutable(key, Arrays.asList(values));
    }

    /**
     * Runs the executor's start for every value under the key now, and its end when this module stops.
     */
    public <T> void executeMutable(final StableKey<T> key, final AbstractStableKeyExecutor<T> executor) {
        final List<T> values = findMutable(key);
        executor.startAll(values);
        endings.add(() -> executor.endAll(values));
    }

    public <T> void listenEvent(Event<T> event, Listener<T> listener) {
        EventDispatcher.listen(event, listener);
        listeners.add(listener);
    }

    /**
     * Undoes what the helpers above registered, after stop().
     */
    void release() {
        for (Runnable ending : endings) {
            ending.run();
        }
        endings.clear();
        for (Listener listener : listeners) {
            EventDispatcher.stopListen(listener);
        }
        listeners.clear();
    }
}
