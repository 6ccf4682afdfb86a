package com.fr.plugin.context.adaptor;

/**
 * Work to undo when the plug-in it was done for stops.
 */
public abstract class RecoverableTaskAdaptor {

    public abstract void undo();
}
