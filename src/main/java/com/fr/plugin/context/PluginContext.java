package com.fr.plugin.context;

import com.fr.plugin.context.adaptor.RecoverableTaskAdaptor;
import com.fr.plugin.injectable.PluginModule;

/**
 * A running plug-in.
 */
public interface PluginContext {

    String getID();

    String getVersion();

    boolean isRunning();

    /**
     * Keeps the task, to undo it when the plug-in stops.
     */
    void executeRecoverable(RecoverableTaskAdaptor task);

    /**
     * Whether the plug-in adds something to the module under the tag, e.g. (ExtraCore,
     * "ResourceRepositoryFactoryProvider").
     */
    boolean contain(PluginModule module, String tagName);
}
