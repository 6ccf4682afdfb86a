/*
 * Keeps a static map from each event to its listeners and calls them on the firing thread, or on
 * one daemon thread for the async variants, so async fires run one at a time in the order they
 * were submitted.
 */
package com.fr.event;

import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The program's event bus: listeners of an event are called in the order they were added.
 * A listener that throws is logged and does not stop the others.
 */
public class EventDispatcher {

    /**
     * Events are matched by equals; BaseEvent does not override it, so two BaseEvent instances are
     * two different events.
     */
    private static final Map<Event, List<Listener>> LISTENERS = new ConcurrentHashMap<Event, List<Listener>>();

    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "EventDispatcher-async");
        thread.setDaemon(true);
        return thread;
    });

    public static <T> void listen(Event<T> event, Listener<T> listener) {
        // computeIfAbsent makes each list once even when listeners are first added concurrently; a
        // listener added twice is called twice.
        LISTENERS.computeIfAbsent(event, e -> new CopyOnWriteArrayList<Listener>()).add(listener);
    }

    public static void stopListen(Listener listener) {
        for (List<Listener> listeners : LISTENERS.values()) {
            listeners.remove(listener);
        }
    }

    /**
     * Null cannot be instantiated, so an event of type Null is fired with a null parameter.
     */
    public static void fire(Event<Null> event) {
        fire(event, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> void fire(Event<T> event, T param) {
        List<Listener> listeners = LISTENERS.get(event);
        if (listeners == null) {
            return;
        }
        // Copy-on-write lists let listeners be added or removed during a fire without disturbing
        // this loop.
        for (Listener listener : listeners) {
            try {
                listener.on(event, param);
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    public static void asyncFire(Event<Null> event) {
        asyncFire(event, null);
    }

    public static <T> void asyncFire(final Event<T> event, final T param) {
        ASYNC.execute(() -> fire(event, param));
    }
}
