package com.fr.stable.core;

/**
 * Random ids, the same as java.util.UUID.
 */
public final class UUID {

    private UUID() {
    }

    public static java.util.UUID randomUUID() {
        return java.util.UUID.randomUUID();
    }
}
