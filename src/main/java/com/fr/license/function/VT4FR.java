package com.fr.license.function;

/**
 * The functions a licence can grant. No licence can be registered with this program, so none
 * of them is supported.
 */
public enum VT4FR {
    RemoteDesign,
    AIOperation;

    public boolean isSupport() {
        return false;
    }
}
