package com.fr.plugin.observer;

/**
 * A change in the running state of a plug-in.
 */
public class PluginEvent {
}
