/*
 * Serves JsonpController in an embedded Jetty on the loopback address, through Spring's
 * DispatcherServlet configured by FineWebApplicationConfiguration. Each test fetches /numbers with
 * a callback parameter over HTTP and compares the body. The server is started once for the class
 * and stopped after it.
 */
package com.fr.startup.web;

import com.fr.startup.FineWebApplicationConfiguration;
import com.fr.third.springframework.stereotype.Controller;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import com.fr.third.springframework.web.servlet.DispatcherServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/**
 * A controller method marked for JSONP, served through the program's Spring MVC configuration in
 * Jetty: its map comes back wrapped in the callback the request names.
 */
public class JSONPMethodProcessorTest {

    private static Server server;

    @Controller
    public static class JsonpController {

        @RequestMapping("/numbers")
        @JSONPResponseBody
        public Map<String, Integer> numbers() {
            // A one-entry map, so the body is the JSON object {"a":1} inside the callback.
            return Collections.singletonMap("a", 1);
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        AnnotationConfigWebApplicationContext wac = new AnnotationConfigWebApplicationContext();
        wac.register(FineWebApplicationConfiguration.class, JsonpController.class);
        server = new Server();
        // No port is set, so Jetty binds a free one, which get() reads back with getLocalPort.
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new DispatcherServlet(wac)), "/");
        server.setHandler(handler);
        server.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    private String get(String query) throws Exception {
        // The first and only connector is the one added in start().
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/numbers?" + query).openConnection();
        assertEquals(200, connection.getResponseCode());
        // The content type is compared in lowercase with spaces removed, so any case or spacing of
        // the charset parameter passes.
        assertEquals("text/plain;charset=utf-8", connection.getContentType().toLowerCase().replace(" ", ""));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void mapComesBackInTheCallback() throws Exception {
        // cb is a valid name and is used as given.
        assertEquals("cb({\"a\":1})", get("callback=cb"));
    }

    @Test
    public void badCallbackNameFallsBackToCallback() throws Exception {
        // The query decodes to alert(1); which is refused as a function name, so the default name
        // callback wraps the data.
        assertEquals("callback({\"a\":1})", get("callback=alert(1)%3B"));
    }
}
