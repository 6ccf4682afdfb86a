package com.fr.plugin.dependence;

/**
 * A service a plug-in offers, started on demand and driven by actions.
 */
public interface PluginServiceCreator {

    String serviceAction(String action) throws Exception;

    void startService();
}
