/*
 * Runs one node of the forwarding test as its own process: Jetty serves /webroot on 127.0.0.1. A
 * context listener starts the program's modules when the context starts and stops them when it is
 * destroyed. A catch-all servlet sends token and channel calls to RemoteDesignController and
 * echoes every other request. After the start line is printed, main reads stdin to change the
 * forwarding threshold, and it stops the server at the first line that is not a threshold command.
 */
package com.fr.web.core.cluster.forward;

import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import com.fr.workspace.base.WorkspaceConstants;
import com.fr.workspace.server.RemoteDesignController;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * One node for the forwarding test, in its own JVM: the web app /webroot in Jetty on
 * 127.0.0.1:jetty.http.port, whose start starts the cluster and forwarding modules on the web app
 * folder of the first argument, and whose servlet passes the remote design token and channel calls
 * to the program's controller and answers any other with the node's name (second argument) and
 * what it got. Prints "&gt;&gt; ready ID" once up, stores the threshold of a line "threshold T" on
 * stdin, stops on any other line.
 */
public class ForwardNodeMain {

    public static void main(String[] args) throws Exception {
        final String name = args[1];
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        // Integer.getInteger returns null when the system property is missing, and unboxing it
        // then throws, so the launcher must set jetty.http.port.
        connector.setPort(Integer.getInteger("jetty.http.port"));
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/webroot");
        handler.setResourceBase(args[0]);
        handler.addEventListener(new ServletContextListener() {
            // Set in contextInitialized and stopped in contextDestroyed, so both callbacks act on
            // the same module tree.
            private Module root;

            @Override
            public void contextInitialized(ServletContextEvent event) {
                root = ModuleContext.parseRoot("com/fr/web/forward-modules.xml");
                // The ServletContext is registered as a singleton before start, so modules that
                // ask for it during start can find it.
                root.setSingleton(ServletContext.class, event.getServletContext());
                root.start();
            }

            @Override
            public void contextDestroyed(ServletContextEvent event) {
                root.stop();
            }
        });
        handler.addServlet(new ServletHolder(new HttpServlet() {
            private final RemoteDesignController design = new RemoteDesignController();

            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // Token and channel calls are matched by the end of the URI and answered entirely
                // by the controller, and no echo is added.
                if (req.getRequestURI().endsWith(WorkspaceConstants.CONTROLLER_TOKEN)) {
                    design.token(req, resp);
                    return;
                }
                if (req.getRequestURI().endsWith(WorkspaceConstants.CONTROLLER_CHANNEL)) {
                    try {
                        design.channel(req, resp);
                    } catch (Exception e) {
                        // The controller's checked exceptions are wrapped, because service may
                        // only throw IOException here.
                        throw new IOException(e);
                    }
                    return;
                }
                byte[] body;
                try (InputStream in = req.getInputStream()) {
                    body = in.readAllBytes();
                }
                // The echo is "name METHOD URI?query X-Test body". Without a query, getQueryString
                // gives null, and for node b a plain GET to /webroot/view answers "b GET
                // /webroot/view?null t ".
                resp.setStatus(201);
                resp.setHeader("X-Node", name);
                resp.getWriter().write(name + " " + req.getMethod() + " " + req.getRequestURI() + "?" + req.getQueryString()
                        + " " + req.getHeader("X-Test") + " " + new String(body, StandardCharsets.UTF_8));
            }
        }), "/*");
        server.setHandler(handler);
        server.start();
        // The ready line is printed only after Jetty has started, and it is flushed so a parent
        // process reading stdout sees it at once.
        System.out.println(">> ready " + MachineMarker.currentID());
        System.out.flush();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Only lines that start with "threshold " stay in the loop, and any other line or the end
        // of stdin ends it.
        for (String line = in.readLine(); line != null && line.startsWith("threshold "); line = in.readLine()) {
            // For example, "threshold 2" parses to 2.0. The value is read back from the config
            // after the update and printed as ">> threshold 2.0".
            final float threshold = Float.parseFloat(line.substring("threshold ".length()));
            Configurations.update(new WorkerAdaptor(ClusterForwardConfig.class) {
                @Override
                public void run() {
                    ClusterForwardConfig.getInstance().setThreshold(threshold);
                }
            });
            System.out.println(">> threshold " + ClusterForwardConfig.getInstance().getThreshold());
            System.out.flush();
        }
        // Stopping Jetty destroys the context, which stops the module root through the listener,
        // before the JVM exits with status 0.
        server.stop();
        System.exit(0);
    }
}
