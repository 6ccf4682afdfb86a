/*
 * Starts the program's modules, then a JDK HttpServer as the upstream node and a Jetty server as
 * this node. Every request to /webroot on this node goes through HttpClientHandler.redirect to the
 * upstream, and translateHttpResponse copies the answer back. The upstream echoes the method, URI,
 * two headers and body, so each test can compare the text that comes back to what it sent. The
 * forwards queue tells the test when the servlet has finished with each request. The upstream must
 * be started first, because the servlet reads its port for every request.
 */
package com.fr.web.core.cluster;

import com.fr.module.TestWebApp;
import com.fr.module.Module;
import com.fr.stable.ProductConstants;
import com.fr.third.org.apache.http.HttpResponse;
import com.sun.net.httpserver.HttpServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * A request to this node, copied by HttpClientHandler to a second HTTP server on 127.0.0.1, and
 * that server's chunked answer copied back: status, headers and body with its length. (Form and raw
 * bodies between two nodes: ClusterForwardTest.)
 */
public class HttpClientHandlerTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Module root;
    private static HttpServer upstream;
    private static Server node;
    /**
     * How each forward ended on this node: "done" or its exception (the status may be sent first).
     */
    private static final BlockingQueue<Object> forwards = new LinkedBlockingQueue<Object>();

    @BeforeClass
    public static void start() throws Exception {
        File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        root = TestWebApp.start("com/fr/config/db-modules.xml", webapp);
        // The web app name is set to the same name as the temp folder and the Jetty context path.
        ProductConstants.setWebAppName("webroot");

        // The other node: answers with what it got.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            // The echo is the method, URI, X-Test header, DestinationNode header and body,
            // separated by spaces. For a GET with no body it ends in a space, as in "GET
            // /webroot/view/x?a=1&b=2 t B ".
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + exchange.getRequestHeaders().getFirst("DestinationNode") + " "
                    + new String(body, StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Upstream", "yes");
            // For a path ending in /none, a length of -1 sends 204 with no body at all, and only
            // the added header is sent along with it.
            if (exchange.getRequestURI().getPath().endsWith("/none")) {
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            // length 0: a chunked answer
            exchange.sendResponseHeaders(201, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        upstream.start();

        // This node: forwards every request under /webroot to the other node.
        node = new Server();
        ServerConnector connector = new ServerConnector(node);
        connector.setHost("127.0.0.1");
        node.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath("/webroot");
        handler.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                try {
                    // The node is named as a request attribute, and the upstream reports it as the
                    // DestinationNode header, so redirect turns the attribute into a header.
                    req.setAttribute("DestinationNode", "B");
                    HttpClientHandler forward = new HttpClientHandler();
                    HttpResponse answer = forward.redirect("http://127.0.0.1:" + upstream.getAddress().getPort() + "/webroot", req, false);
                    forward.translateHttpResponse(answer, resp);
                    // "done" is only offered after the answer has been copied to the response. The
                    // catch offers the exception and then rethrows it, so the test can see the
                    // failure and the client gets an error status.
                    forwards.offer("done");
                } catch (Exception e) {
                    forwards.offer(e);
                    throw new RuntimeException(e);
                }
            }
        }), "/*");
        node.setHandler(handler);
        node.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // This node is stopped before the upstream it forwards to, and the modules are stopped
        // last.
        node.stop();
        upstream.stop(0);
        root.stop();
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        int port = ((ServerConnector) node.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        // Every request carries X-Test "t", which the echo shows as its third field.
        connection.setRequestProperty("X-Test", "t");
        return connection;
    }

    private String answer(HttpURLConnection connection) throws Exception {
        assertEquals(201, connection.getResponseCode());
        assertEquals("yes", connection.getHeaderField("X-Upstream"));
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The upstream answer is chunked, yet the copied answer must carry a Content-Length
            // equal to the body's UTF-8 byte count.
            assertEquals(String.valueOf(body.getBytes(StandardCharsets.UTF_8).length), connection.getHeaderField("Content-Length"));
            return body;
        }
    }

    @Test
    public void getKeepsPathQueryAndHeaders() throws Exception {
        assertEquals("GET /webroot/view/x?a=1&b=2 t B ", answer(open("/webroot/view/x?a=1&b=2", "GET")));
    }

    @Test
    public void anAnswerWithoutBodyIsPassedThrough() throws Exception {
        // Clearing the queue drops results from earlier tests, so the poll reads this request's
        // outcome.
        forwards.clear();
        HttpURLConnection connection = open("/webroot/none", "GET");
        assertEquals(204, connection.getResponseCode());
        assertEquals("yes", connection.getHeaderField("X-Upstream"));
        // The 204 can reach the client before the servlet returns, so the test waits up to 10 s
        // for the servlet to report its outcome.
        assertEquals("done", forwards.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void chunkedUploadIsForwarded() throws Exception {
        HttpURLConnection connection = open("/webroot/raw", "POST");
        connection.setDoOutput(true);
        // The 10 bytes go out in chunks of 4, 4 and 2, and the echo must show them joined back
        // into one body.
        connection.setChunkedStreamingMode(4);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("0123456789".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("POST /webroot/raw t B 0123456789", answer(connection));
    }
}
