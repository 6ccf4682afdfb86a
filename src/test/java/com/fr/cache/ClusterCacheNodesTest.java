package com.fr.cache;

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
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;

/**
 * Attachments and the general cache on two nodes of the program, two JVMs on 127.0.0.1 that share
 * one workspace (so one database and one resource folder) and a Redis server as the state server.
 */
public class ClusterCacheNodesTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process redis;
    private static Node a;
    private static Node b;

    @BeforeClass
    public static void start() throws Exception {
        final int redisPort = freePort();
        final int portShift = 10000 + new Random().nextInt(200) * 100;
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1",
                "--save", "", "--dir", folder.newFolder("redis").getPath()).redirectOutput(new File("target/cache-redis.log")).start();
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ClusterCacheNodesTest.class.getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) ->
                        method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null);
        Module alone = ModuleContext.parseRoot("com/fr/cache/cache-node-modules.xml");
        alone.setSingleton(ServletContext.class, context);
        alone.start();
        Configurations.update(new WorkerAdaptor(FineClusterConfig.class, RedisConfig.class) {
            @Override
            public void run() {
                FineClusterConfig.getInstance().setCluster(true);
                FineClusterConfig.getInstance().setNCSelectionStrategy(Util.AddressScope.LOOPBACK);
                // ports of their own, away from other clusters on this machine
                for (ProtocolStackType type : ProtocolStackType.values()) {
                    FineClusterConfig.getInstance().setJChannelStartPort(type, type.getDefaultStartPort() + portShift);
                }
                RedisConfig.getInstance().setHost("127.0.0.1");
                RedisConfig.getInstance().setPort(redisPort);
            }
        });
        alone.stop();
        a = new Node(webapp, "a");
        b = new Node(webapp, "b");
    }

    @AfterClass
    public static void stop() throws Exception {
        for (Node node : new Node[]{b, a}) {
            if (node != null) {
                node.stop();
            }
        }
        redis.destroy();
        redis.waitFor();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void attachmentAddedOnOneNodeIsReadAndRemovedOnTheOther() throws Exception {
        String id = a.ask("attach hello");
        assertEquals("a.txt hello", b.ask("read " + id));
        assertEquals("removed", b.ask("unattach " + id));
        assertEquals("null", a.ask("read " + id));
    }

    @Test
    public void cachePutOnOneNodeIsReadOnTheOther() throws Exception {
        assertEquals("put", a.ask("put k v1"));
        assertEquals("v1", b.poll("get k", "v1"));
        assertEquals("put", b.ask("put k v2"));
        assertEquals("v2", a.poll("get k", "v2"));
        assertEquals("true", a.ask("del k"));
        assertEquals("null", b.poll("get k", "null"));
    }

    /**
     * A node JVM; its log goes to target/cache-node-NAME.log.
     */
    static class Node {

        final Process process;
        final BufferedReader out;
        final PrintWriter in;

        Node(File webapp, String name) throws Exception {
            List<String> command = new ArrayList<String>();
            command.add(System.getProperty("java.home") + "/bin/java");
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.startsWith("--add-")) {
                    command.add(arg);
                }
            }
            command.add("-Djava.net.preferIPv4Stack=true");
            command.add("-Djetty.http.port=" + freePort());
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(CacheNodeMain.class.getName());
            command.add(webapp.getPath());
            process = new ProcessBuilder(command).redirectError(new File("target/cache-node-" + name + ".log")).start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            in = new PrintWriter(process.getOutputStream(), true);
            assertEquals("ready", answer());
        }

        String answer() throws Exception {
            for (String line = out.readLine(); line != null; line = out.readLine()) {
                if (line.startsWith(">> ")) {
                    return line.substring(3);
                }
            }
            throw new IllegalStateException("node ended");
        }

        String ask(String command) throws Exception {
            in.println(command);
            return answer();
        }

        /**
         * Asks again for up to 30 s until the answer is the text; the last answer.
         */
        String poll(String command, String text) throws Exception {
            String answer = ask(command);
            for (int i = 0; i < 60 && !answer.equals(text); i++) {
                Thread.sleep(500);
                answer = ask(command);
            }
            return answer;
        }

        void stop() throws Exception {
            in.println("stop");
            process.waitFor();
        }
    }
}
