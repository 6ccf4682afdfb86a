package com.fr.plugin.observer;

/**
 * Where a listener lives, and so how long it is kept.
 */
public enum PluginListenerScope {

    /**
     * As long as the web application.
     */
    ServletContextScope
}
