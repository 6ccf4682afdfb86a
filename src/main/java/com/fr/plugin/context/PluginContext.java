package com.fr.plugin.context;

import com.fr.plugin.context.adaptor.RecoverableTaskAdaptor;

/**
 * A running plug-in.
 */
public interface PluginContext {

    /**
     * Keeps the task, to undo it when the plug-in stops.
     */
    void executeRecoverable(RecoverableTaskAdaptor task);
}
