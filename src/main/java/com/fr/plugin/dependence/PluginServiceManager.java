package com.fr.plugin.dependence;

/**
 * The services plug-ins offer. This program has no plug-in runtime, so there are none.
 */
public class PluginServiceManager {

    public static PluginServiceCreator getService(String serviceID) {
        return null;
    }

    public static boolean isServiceStarted(String serviceID) {
        return false;
    }
}
