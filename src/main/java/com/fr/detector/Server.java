package com.fr.detector;

/**
 * The kinds of state server the program can use.
 */
public enum Server {
    REDIS, REDIS_CLUSTER;

    /**
     * The kind of that name, case ignored; null for any other name.
     */
    public static Server fromString(String type) {
        for (Server server : values()) {
            if (server.name().equalsIgnoreCase(type)) {
                return server;
            }
        }
        return null;
    }
}
