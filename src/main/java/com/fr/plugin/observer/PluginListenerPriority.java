package com.fr.plugin.observer;

/**
 * When a listener is told of a plug-in change, relative to the others.
 */
public enum PluginListenerPriority {

    /**
     * Listeners that reload factories.
     */
    StableFactory
}
