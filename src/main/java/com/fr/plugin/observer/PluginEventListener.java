package com.fr.plugin.observer;

/**
 * Told of plug-in changes.
 */
public abstract class PluginEventListener {

    /**
     * Priority orders the listeners told of one event and scope says how long the listener is
     * kept; no event is ever fired here, so neither is used.
     */
    public PluginEventListener(PluginListenerPriority priority, PluginListenerScope scope) {
    }

    public abstract void on(PluginEvent event);
}
