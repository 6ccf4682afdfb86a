/*
 * Shared socket constants: the system namespace path and the no-free-port sentinel.
 */
package com.fr.web.socketio;

public class WebSocketConstants {
    public static final String SYSTEM_NAMESPACE = "/system";
    public static final int NO_AVAILABLE_PORT = -1;

    private WebSocketConstants() {
    }
}
