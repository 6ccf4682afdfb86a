package com.fr.web.socketio;

import com.fr.third.socketio.SocketIOServer;

/**
 * Holds the running socket server, through which the program sends to its clients.
 */
public class SocketIOServerFactory {

    private static volatile SocketIOServer socketIOServer;

    public static SocketIOServer getSocketIOServer() {
        return socketIOServer;
    }

    public static void setSocketIOServer(SocketIOServer server) {
        socketIOServer = server;
    }
}
