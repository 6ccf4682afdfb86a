package com.fr.module;

/**
 * The roles a module of the running tree can hold.
 */
public enum ModuleRole {
    Root, ServerRoot;

    private volatile Module module;

    public boolean isNotAbsent() {
        return module != null;
    }

    public Module get() {
        return module;
    }

    void set(Module module) {
        this.module = module;
    }
}
