package com.fr.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Socket probes.
 */
public class NetworkUtils {

    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * Whether something accepts connections on the host's port.
     */
    public static boolean connectable(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Whether this process could listen on the host's port, that is, nothing listens there.
     */
    public static boolean bindable(String host, int port, boolean reuseAddress) {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(reuseAddress);
            socket.bind(new InetSocketAddress(host, port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
