package com.fr.web.core.cluster.forward;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.Cluster;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.EmptyCluster;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.stable.Filter;
import com.fr.stable.ProductConstants;
import com.fr.web.core.cluster.pressure.ClusterNodePressureView;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * Two nodes in Jetty on 127.0.0.1, each behind the forwarding filter, in a cluster view that
 * lists both as members: requests to node A are served by A or forwarded to B as the strategy
 * picks, and B's answer comes back through A.
 */
public class ClusterForwardFilterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Server> servers = new ArrayList<Server>();
    private Module root;
    private ClusterNodePressureView view;

    private static <T> T proxy(Class<T> type, Function<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type},
                (p, method, args) -> method.getName().equals("listNodes")
                        ? ((List<ClusterNode>) answers.apply("listNodes")).stream().filter(((Filter<ClusterNode>) args[0])::accept).collect(Collectors.toList())
                        : method.getName().equals("getNodeById") ? answers.apply((String) args[0]) : answers.apply(method.getName())));
    }

    private static ClusterNode node(String id, int port) {
        return proxy(ClusterNode.class, name -> name.equals("getID") ? id : name.equals("getIP") ? "127.0.0.1"
                : name.equals("getHttpPort") ? port : name.equals("getState") ? ClusterNodeState.Member : null);
    }

    private Server node(String name, int port, ClusterForwardFilter filter) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/webroot");
        handler.addFilter(new FilterHolder(filter), "/*", null);
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.setStatus(201);
                resp.setHeader("X-Node", name);
                resp.getWriter().write(name + " " + req.getRequestURI() + "?" + req.getQueryString());
            }
        }), "/*");
        server.setHandler(handler);
        server.start();
        servers.add(server);
        return server;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @After
    public void stop() throws Exception {
        for (Server server : servers) {
            server.stop();
        }
        if (view != null) {
            view.close();
        }
        ClusterBridge.setCluster(EmptyCluster.getInstance());
        root.stop();
    }

    @Test
    public void requestsAreForwardedToThePickedNode() throws Exception {
        File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletContext.class}, (p, method, args) ->
                        method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        root = ModuleContext.parseRoot("com/fr/config/db-modules.xml");
        root.setSingleton(ServletContext.class, context);
        root.start();
        ProductConstants.setWebAppName("webroot");
        ClusterForwardConfig.getInstance().setEnable(true);
        ClusterForwardConfig.getInstance().setStrategy(ForwardStrategy.RANDOM);

        int portA = freePort();
        int portB = freePort();
        ClusterNode nodeA = node("A", portA);
        ClusterNode nodeB = node("B", portB);
        List<ClusterNode> nodes = Arrays.asList(nodeA, nodeB);
        ClusterView clusterView = proxy(ClusterView.class, name -> name.equals("getCurrent") || name.equals("A") ? nodeA
                : name.equals("B") ? nodeB : name.equals("listNodes") ? nodes : null);
        ClusterBridge.setCluster(proxy(Cluster.class, name -> name.equals("isClusterMode") ? Boolean.TRUE
                : name.equals("getView") ? clusterView : null));
        view = new ClusterNodePressureView();
        node("B", portB, new ClusterForwardFilter(view));
        node("A", portA, new ClusterForwardFilter(view));
        for (int i = 0; i < 50 && view.getNodePressures().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, view.getNodePressures().size());

        Set<String> answers = new HashSet<String>();
        for (int i = 0; i < 30; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + portA + "/webroot/view?q=" + i).openConnection();
            assertEquals(201, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertEquals(connection.getHeaderField("X-Node") + " /webroot/view?q=" + i, body);
                answers.add(body.substring(0, 1));
            }
        }
        assertEquals(new HashSet<String>(Arrays.asList("A", "B")), answers);
    }
}
