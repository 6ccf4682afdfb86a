/*
 * Checks CloudCenter's lookup from a service kind to a URL, using a config server run as a
 * separate Java process. startConfigServer writes a properties map of kinds to URLs and starts the
 * server on it. It then reads the server's first output line to learn its port and points the
 * fr.cloud.site property at it. stopConfigServer ends the process. The map loads in the
 * background, so the tests poll through awaitUrl until a kind resolves.
 */
package com.fr.general;

import com.fr.stable.bridge.StableFactory;
import com.fr.stable.fun.SiteTransformer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

/**
 * Service URLs by kind, from the stand-in config server (stubs/cloudconfig) on 127.0.0.1 and
 * from a SiteTransformer first.
 */
public class CloudCenterTest {

    private static Process server;

    @BeforeClass
    public static void startConfigServer() throws Exception {
        Path map = Files.createTempFile("cloud-map", ".properties");
        Files.write(map, "help=http://127.0.0.1:9/help\nbbs=http://127.0.0.1:9/bbs\n".getBytes(StandardCharsets.UTF_8));
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Port "0" lets the server pick a free port. The java launcher runs the source file
        // directly, and stderr is merged into stdout so all output arrives on one stream.
        server = new ProcessBuilder(java, "stubs/cloudconfig/CloudConfigServer.java", "0", map.toString())
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line. That line is expected to be "listening on
        // " followed by the port, and the substring below drops the prefix.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // The property has to be set before CloudCenter is first used, which is why this happens
        // in the class-level setup.
        System.setProperty("fr.cloud.site", "http://127.0.0.1:" + line.substring("listening on ".length()) + "/config");
    }

    @AfterClass
    public static void stopConfigServer() {
        server.destroy();
    }

    @Test
    public void urlsFromTheConfigServer() throws InterruptedException {
        assertEquals("http://127.0.0.1:9/bbs", awaitUrl("bbs"));
        // A kind absent from the map gives back the default passed as the second argument.
        assertEquals("http://127.0.0.1:9/none", CloudCenter.getInstance().acquireUrlByKind("none", "http://127.0.0.1:9/none"));
    }

    @Test
    public void siteTransformerComesFirst() throws InterruptedException {
        // Waits for the map to load first, so the assertion below shows the transformer winning
        // over an entry that is already loaded.
        awaitUrl("help");
        StableFactory.registerMarkedObject("SiteTransformer", new SiteTransformer() {
            @Override
            public boolean match(String kind) {
                return "help".equals(kind);
            }

            @Override
            public String transform(String kind) {
                return "http://127.0.0.1:9/local-" + kind;
            }
        });
        assertEquals("http://127.0.0.1:9/local-help", CloudCenter.getInstance().acquireUrlByKind("help"));
    }

    /**
     * The map loads in the background: the first look-up starts the load.
     */
    private static String awaitUrl(String kind) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 seconds, before giving up and returning null.
        for (int i = 0; i < 200; i++) {
            String url = CloudCenter.getInstance().acquireUrlByKind(kind);
            if (url != null) {
                return url;
            }
            Thread.sleep(50);
        }
        return null;
    }
}
