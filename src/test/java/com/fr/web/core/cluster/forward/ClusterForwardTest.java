package com.fr.web.core.cluster.forward;

import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.third.jgroups.util.Util;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;

/**
 * Two nodes of the program as two JVMs on 127.0.0.1 in one cluster (one database, one Redis),
 * forwarding enabled with the RANDOM strategy: requests sent to node a are served by a or
 * forwarded over HTTP to b, whose answer (status, headers, body) comes back through a.
 */
public class ClusterForwardTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process redis;
    private static final List<Process> NODES = new ArrayList<Process>();
    private static int portA;

    @BeforeClass
    public static void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ClusterForwardTest.class.getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) ->
                        method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        Module alone = ModuleContext.parseRoot("com/fr/config/db-modules.xml");
        alone.setSingleton(ServletContext.class, context);
        alone.start();
        final int redisPort = freePort();
        final int portShift = 10000 + new Random().nextInt(200) * 100;
        redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(redisPort),
                "--save", "", "--appendonly", "no").start();
        Configurations.update(new WorkerAdaptor(FineClusterConfig.class, RedisConfig.class, ClusterForwardConfig.class) {
            @Override
            public void run() {
                RedisConfig.getInstance().setHost("127.0.0.1");
                RedisConfig.getInstance().setPort(redisPort);
                FineClusterConfig.getInstance().setCluster(true);
                FineClusterConfig.getInstance().setNCSelectionStrategy(Util.AddressScope.LOOPBACK);
                for (ProtocolStackType type : ProtocolStackType.values()) {
                    FineClusterConfig.getInstance().setJChannelStartPort(type, type.getDefaultStartPort() + portShift);
                }
                ClusterForwardConfig.getInstance().setEnable(true);
                ClusterForwardConfig.getInstance().setStrategy(ForwardStrategy.RANDOM);
            }
        });
        alone.stop();
        portA = node(webapp, "a");
        node(webapp, "b");
    }

    private static int node(File webapp, String name) throws Exception {
        int port = freePort();
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-")) {
                command.add(arg);
            }
        }
        command.addAll(java.util.Arrays.asList("-Djava.net.preferIPv4Stack=true", "-Djetty.http.port=" + port,
                "-cp", System.getProperty("java.class.path"), ForwardNodeMain.class.getName(), webapp.getPath(), name));
        Process process = new ProcessBuilder(command).redirectError(new File("target/forward-node-" + name + ".log")).start();
        NODES.add(process);
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        for (String line = out.readLine(); !">> ready".equals(line); line = out.readLine()) {
            if (line == null) {
                throw new IllegalStateException("node " + name + " ended");
            }
        }
        return port;
    }

    @AfterClass
    public static void stop() throws Exception {
        for (int i = NODES.size() - 1; i >= 0; i--) {
            new PrintWriter(NODES.get(i).getOutputStream(), true).println("stop");
            NODES.get(i).waitFor();
        }
        if (redis != null) {
            redis.destroy();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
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
}
