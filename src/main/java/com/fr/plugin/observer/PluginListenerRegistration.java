package com.fr.plugin.observer;

import com.fr.plugin.manage.PluginFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the listeners of plug-in changes with the filter of the plug-ins each one is told about.
 * This program has no plug-in runtime: no plug-in ever starts or stops, so no listener is ever
 * called.
 */
public class PluginListenerRegistration {

    private static final PluginListenerRegistration INSTANCE = new PluginListenerRegistration();

    private final Map<PluginEventListener, PluginFilter> runningListeners = new ConcurrentHashMap<PluginEventListener, PluginFilter>();

    public static PluginListenerRegistration getInstance() {
        return INSTANCE;
    }

    private PluginListenerRegistration() {
    }

    /**
     * Listens to plug-ins accepted by the filter starting or stopping.
     */
    public void listenRunningChanged(PluginEventListener listener, PluginFilter filter) {
        runningListeners.put(listener, filter);
    }
}
