package com.fr.web.core.cluster.forward;

import com.fr.module.TestWebApp;
import com.fr.cluster.NodeProcess;
import com.fr.module.Module;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Two nodes of the program as two JVMs on 127.0.0.1 in one cluster (one database, one Redis),
 * forwarding enabled with the RANDOM strategy and threshold 0, so at any pressure: requests sent to
 * node a are served by a or forwarded over HTTP to b, whose answer (status, headers, body) comes
 * back through a.
 */
public class ClusterForwardTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process redis;
    private static final List<NodeProcess> NODES = new ArrayList<NodeProcess>();
    private static int portA;

    @BeforeClass
    public static void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        Module alone = TestWebApp.start("com/fr/config/db-modules.xml", webapp);
        redis = NodeProcess.clusterMode("forward-redis");
        Configurations.update(new WorkerAdaptor(ClusterForwardConfig.class) {
            @Override
            public void run() {
                ClusterForwardConfig.getInstance().setEnable(true);
                ClusterForwardConfig.getInstance().setStrategy(ForwardStrategy.RANDOM);
                ClusterForwardConfig.getInstance().setThreshold(0);
            }
        });
        alone.stop();
        NODES.add(new NodeProcess(ForwardNodeMain.class, "forward-node-a", webapp, "a"));
        NODES.add(new NodeProcess(ForwardNodeMain.class, "forward-node-b", webapp, "b"));
        portA = NODES.get(0).port;
    }

    @AfterClass
    public static void stop() throws Exception {
        Collections.reverse(NODES);
        NodeProcess.stopAll(redis, NODES.toArray(new NodeProcess[0]));
    }

    /**
     * Sends the request to node a until node b answers it (up to 30 s); b's answer.
     */
    private static String answerOfB(String path, String type, String body) throws Exception {
        for (int i = 0; i < 60; i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + portA + path).openConnection();
            connection.setRequestProperty("X-Test", "t");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            assertEquals(201, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                assertEquals(connection.getHeaderField("X-Node"), answer.substring(0, 1));
                if ("b".equals(connection.getHeaderField("X-Node"))) {
                    return answer;
                }
            }
            Thread.sleep(500);
        }
        return "never b";
    }

    @Test
    public void getIsForwardedToTheOtherNode() throws Exception {
        assertEquals("b GET /webroot/view?q=1 t ", answerOfB("/webroot/view?q=1", null, null));
    }

    @Test
    public void formAndRawPostsAreForwarded() throws Exception {
        // the form comes as rebuilt from the parameters, the query among them
        assertEquals("b POST /webroot/form?null t q=2&name=%E4%B8%AD",
                answerOfB("/webroot/form?q=2", "application/x-www-form-urlencoded", "name=%E4%B8%AD"));
        assertEquals("b POST /webroot/raw?null t {\"a\":[1,2]}", answerOfB("/webroot/raw", "application/json", "{\"a\":[1,2]}"));
    }

    @Test
    public void aNodeBelowTheThresholdServesItself() throws Exception {
        // pressures are 0 to 1: node a is below threshold 2 and at or above threshold 0
        assertEquals("threshold 2.0", NODES.get(0).ask("threshold 2"));
        try {
            for (int i = 0; i < 10; i++) {
                assertEquals("a", new URL("http://127.0.0.1:" + portA + "/webroot/view").openConnection().getHeaderField("X-Node"));
            }
        } finally {
            assertEquals("threshold 0.0", NODES.get(0).ask("threshold 0"));
        }
        assertEquals("b GET /webroot/view?null t ", answerOfB("/webroot/view", null, null));
    }

    /**
     * A remote design call to node b, which serves it itself, with the token; its status.
     */
    private static int channelOfB(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + NODES.get(1).port + "/webroot/remote/design/channel").openConnection();
        connection.setRequestProperty("DestinationNode", "b");
        connection.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            out.writeUTF("id");
            out.writeUTF("designer");
            out.writeUTF(token);
        }
        return connection.getResponseCode();
    }

    @Test
    public void aTokenGivenByOneNodeIsAcceptedByTheOther() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + portA + "/webroot/remote/design/token?username=designer&password=secret").openConnection();
        // a request marked for a node is served by the node it reaches
        connection.setRequestProperty("DestinationNode", "a");
        String token;
        try (InputStream in = connection.getInputStream()) {
            token = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll(".*\"data\":\"([^\"]+)\".*", "$1");
        }
        assertEquals(200, channelOfB(token));
        assertEquals(401, channelOfB("forged"));
    }
}
