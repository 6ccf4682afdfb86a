package com.fr.cluster.engine.core;

/**
 * The HTTP port this node serves on: the servlet container's port setting (jetty.http.port),
 * 8080 when it has none.
 */
public class PortDetectorService {

    private static final String PORT_PROPERTY = "jetty.http.port";
    private static final int DEFAULT_PORT = 8080;

    public static int getDetectorPort() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }
}
