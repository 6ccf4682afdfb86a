package com.fr.plugin.injectable;

import com.fr.plugin.ExtraClassManager;

/**
 * The parts of the program that plug-ins extend, each with the agent that holds what they add.
 */
public enum PluginModule {

    ExtraCore(ExtraClassManager.getInstance());

    private final Object agent;

    PluginModule(Object agent) {
        this.agent = agent;
    }

    public <T> T getAgent() {
        return (T) agent;
    }

    public static <T> T getAgent(PluginModule module) {
        return module.getAgent();
    }
}
