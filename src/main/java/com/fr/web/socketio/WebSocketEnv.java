package com.fr.web.socketio;

/**
 * Whether the socket server is up.
 */
public class WebSocketEnv {

    private static volatile boolean status = false;

    public static boolean getStatus() {
        return status;
    }

    public static void setStatus(boolean started) {
        status = started;
    }
}
