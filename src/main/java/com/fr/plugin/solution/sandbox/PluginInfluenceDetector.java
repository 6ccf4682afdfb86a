package com.fr.plugin.solution.sandbox;

import com.fr.plugin.context.PluginContext;
import com.fr.plugin.manage.PluginManager;

import java.util.Optional;

/**
 * Looks at the calling stack when created: code runs under a plug-in's influence when a class
 * loaded by a plug-in is on the stack. The nearest such class gives the direct context.
 */
public class PluginInfluenceDetector {

    private final Class<?> pluginClass;

    private PluginInfluenceDetector(Class<?> pluginClass) {
        this.pluginClass = pluginClass;
    }

    public static PluginInfluenceDetector create() {
        Optional<Class<?>> nearest = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.<Class<?>>map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(PluginManager::isLoadByPlugin)
                        .findFirst());
        return new PluginInfluenceDetector(nearest.orElse(null));
    }

    public boolean hasPluginInfluence() {
        return pluginClass != null;
    }

    public PluginContext getDirectContext() {
        return pluginClass == null ? null : PluginManager.getContext(pluginClass.getClassLoader());
    }
}
