package com.fr.network;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Probes of local ports.
 */
public class NetworkUtils {

    /**
     * Whether a server socket can bind the port on every local address now.
     */
    public static boolean bindable(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
