package com.fr.workspace.server;

import com.fr.startup.FineWebApplicationListener;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import java.net.InetSocketAddress;

/**
 * Runs the program in an embedded Jetty on 127.0.0.1 in a JVM of its own, as a remote design
 * server for the tests: arguments port and web root. It prints "STARTED" once the program is up
 * and stops when its standard input ends.
 */
public class RemoteDesignServer {

    public static void main(String[] args) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/webroot");
        context.setResourceBase(args[1]);
        context.addEventListener(new FineWebApplicationListener());
        server.setHandler(context);
        try {
            server.start();
        } catch (Throwable e) {
            // the test sees the end of the output instead of waiting for "STARTED"
            e.printStackTrace();
            System.exit(1);
        }
        System.out.println("STARTED");
        while (System.in.read() != -1) {
        }
        server.stop();
        System.exit(0);
    }
}
