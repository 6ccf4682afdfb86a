package com.fr.plugin.manage;

import com.fr.plugin.context.PluginContext;

/**
 * Chooses the plug-ins a listener is told about.
 */
public interface PluginFilter {

    boolean accept(PluginContext context);
}
