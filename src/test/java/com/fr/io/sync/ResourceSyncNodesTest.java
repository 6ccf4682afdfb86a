package com.fr.io.sync;

import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.io.sync.exception.ResourceSyncException;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Two nodes of the program as two JVMs on 127.0.0.1, each with its own workspace folder; their
 * database folders are one, so the nodes share the settings and the node registry.
 */
public class ResourceSyncNodesTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File webA;
    private static File webB;
    private static Node a;
    private static Node b;
    private static Process redis;

    @BeforeClass
    public static void start() throws Exception {
        webA = webapp(folder, "a");
        webB = webapp(folder, "b");
        redis = cluster(webA, null);
        write(webA, "reportlets/same.cpt", "same");
        write(webB, "reportlets/same.cpt", "same");
        write(webA, "reportlets/other.cpt", "same");
        write(webB, "reportlets/other.cpt", "same");
        a = new Node(webA, "a");
        // changed through the program while b is away, and otherwise on b's disk
        a.ask("write reportlets/early.cpt before b");
        write(webB, "reportlets/early.cpt", "b's own");
        b = new Node(webB, "b");
    }

    /**
     * Starts the program alone on the web app and turns cluster mode on, with a Redis and ports
     * of their own, after the work given; the Redis.
     */
    static Process cluster(final File webapp, Runnable alsoAlone) throws Exception {
        ServletContext context = (ServletContext) Proxy.newProxyInstance(ResourceSyncNodesTest.class.getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) ->
                        method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath()
                                : method.getName().equals("getContextPath") ? "/webroot" : null);
        Module alone = ModuleContext.parseRoot("server-startup.xml");
        alone.setSingleton(ServletContext.class, context);
        alone.start();
        if (alsoAlone != null) {
            alsoAlone.run();
        }
        final int redisPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            redisPort = socket.getLocalPort();
        }
        final int portShift = 10000 + new Random().nextInt(200) * 100;
        Process redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(redisPort),
                "--save", "", "--appendonly", "no").redirectOutput(new File("target/resource-redis.log")).start();
        Configurations.update(new WorkerAdaptor(FineClusterConfig.class, RedisConfig.class) {
            @Override
            public void run() {
                RedisConfig.getInstance().setHost("127.0.0.1");
                RedisConfig.getInstance().setPort(redisPort);
                FineClusterConfig.getInstance().setCluster(true);
                FineClusterConfig.getInstance().setNCSelectionStrategy(Util.AddressScope.LOOPBACK);
                for (ProtocolStackType type : ProtocolStackType.values()) {
                    FineClusterConfig.getInstance().setJChannelStartPort(type, type.getDefaultStartPort() + portShift);
                }
            }
        });
        alone.stop();
        return redis;
    }

    /**
     * A web app folder with a node id of its own; b's database folder is a's.
     */
    static File webapp(TemporaryFolder folder, String name) throws Exception {
        File webapp = folder.newFolder("web" + name);
        write(webapp, "config/cluster.properties", "id=node-" + name);
        new File(webapp, "WEB-INF/embed").getParentFile().mkdirs();
        if (name.equals("a")) {
            new File(webapp, "WEB-INF/embed").mkdirs();
        } else {
            Files.createSymbolicLink(new File(webapp, "WEB-INF/embed").toPath(),
                    new File(webapp.getParentFile(), "weba/WEB-INF/embed").toPath());
        }
        return webapp;
    }

    static void write(File webapp, String path, String text) throws Exception {
        File file = new File(webapp, "WEB-INF/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() throws Exception {
        for (Node node : new Node[]{b, a}) {
            if (node != null) {
                node.stop();
            }
        }
        if (redis != null) {
            redis.destroy();
        }
    }

    @Test
    public void writeOnOneNodeIsReadOnTheOtherAndDeleteReachesIt() throws Exception {
        assertEquals("written", a.ask("write reportlets/x.cpt first text"));
        assertEquals("first text", b.ask("disk reportlets/x.cpt"));
        assertEquals("first text", b.ask("read reportlets/x.cpt"));
        assertEquals("true", a.ask("delete reportlets/x.cpt"));
        assertEquals("none", b.ask("disk reportlets/x.cpt"));
    }

    @Test
    public void lateNodeCatchesUpThroughBootstrapSyncAndKeepsItsOwnCopyAsBackup() throws Exception {
        assertEquals("before b", b.poll("disk reportlets/early.cpt", "before b"));
        assertEquals("[b's own]", backups("early.cpt").toString());
        assertTrue(a.poll("messages", "Resources differed from node").contains("Resources differed from node"));
    }

    @Test
    public void fileChangedBehindTheProgramIsRepairedFromTheCalibrationNode() throws Exception {
        write(webB, "reportlets/same.cpt", "changed");
        assertEquals("same", b.ask("read reportlets/same.cpt"));
        assertEquals("same", b.ask("disk reportlets/same.cpt"));
    }

    @Test
    public void fileTheCalibrationNodeCannotConfirmIsNotReadAndIsReported() throws Exception {
        write(webB, "reportlets/other.cpt", "changed");
        // the calibration node is away for this read
        assertEquals("set", b.ask("calibration node-gone"));
        try {
            assertTrue(b.ask("read reportlets/other.cpt").startsWith("error " + ResourceSyncException.class.getName()));
        } finally {
            b.ask("calibration " + a.id);
        }
        assertTrue(b.ask("messages").contains("Resource synchronisation failed on node"));
    }

    @Test
    public void fileChangedBehindTheProgramOnTheCalibrationNodeReachesTheOther() throws Exception {
        write(webA, "reportlets/manual.cpt", "by hand");
        assertEquals("by hand", b.poll("disk reportlets/manual.cpt", "by hand"));
    }

    /**
     * What b's sync backups hold of files of that name.
     */
    private static List<String> backups(final String name) throws Exception {
        final List<String> found = new ArrayList<String>();
        Files.walkFileTree(new File(webB, "sync_backup").toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                if (file.getFileName().toString().equals(name)) {
                    found.add(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                }
                return FileVisitResult.CONTINUE;
            }
        });
        return found;
    }

    @Test
    public void writeLockOnOneNodeMakesTheOtherWait() throws Exception {
        assertEquals("locked", a.ask("lock reportlets/l.cpt"));
        assertEquals("started", b.ask("lockLater reportlets/l.cpt"));
        Thread.sleep(2000);
        assertEquals("waiting", b.ask("waited"));
        assertEquals("unlocked", a.ask("unlock"));
        assertEquals("locked", b.poll("waited", "locked"));
    }

    /**
     * A node JVM; its log goes to target/resource-node-NAME.log.
     */
    static class Node {

        final Process process;
        final BufferedReader out;
        final PrintWriter in;
        final String id;

        Node(File webapp, String name) throws Exception {
            List<String> command = new ArrayList<String>();
            command.add(System.getProperty("java.home") + "/bin/java");
            for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (arg.startsWith("--add-")) {
                    command.add(arg);
                }
            }
            command.add("-Djava.net.preferIPv4Stack=true");
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add(ResourceNodeMain.class.getName());
            command.add(webapp.getPath());
            process = new ProcessBuilder(command).redirectError(new File("target/resource-node-" + name + ".log")).start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            in = new PrintWriter(process.getOutputStream(), true);
            id = answer().substring("ready ".length());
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

        String poll(String command, String text) throws Exception {
            String answer = ask(command);
            for (int i = 0; i < 60 && !answer.contains(text); i++) {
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
