package com.fr.plugin.manage;

import com.fr.plugin.context.PluginContext;

import java.util.Collections;
import java.util.List;

/**
 * The plug-ins of this program. It has no plug-in runtime, so no class is loaded by a plug-in
 * and no class loader belongs to one.
 */
public class PluginManager {

    public static boolean isLoadByPlugin(Class type) {
        return false;
    }

    /**
     * The plug-in that owns the class loader: none.
     */
    public static PluginContext getContext(ClassLoader loader) {
        return null;
    }

    /**
     * The running plug-ins: none.
     */
    public static List<PluginContext> getContexts() {
        return Collections.emptyList();
    }
}
