/*
 * Starts the websocket modules on a temporary web root. EchoActivator registers an echo event
 * there and points the socket server at a free port. A socket.io client then connects to the
 * system namespace and waits for its text to come back. The static port and redisPort fields are
 * the only way the test's settings reach EchoActivator, so startAndEcho must set them before
 * TestWebApp.start. The cluster test first launches a local redis-server process, waits until it
 * accepts connections, and relies on stopRedis to end it after the test.
 */
package com.fr.web.socketio;

import com.fr.module.TestWebApp;
import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.module.Activator;
import com.fr.module.Module;
import com.fr.module.extension.Prepare;
import com.fr.store.StateServerConfig;
import com.fr.store.StateServerHosts;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.third.redis.clients.jedis.Jedis;
import com.fr.web.WebSocketConfig;
import io.socket.client.IO;
import io.socket.client.Socket;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The socket server that the websocket module starts: a socket.io client reaches an event that a
 * module registered and gets the server's answer, alone and, with the cluster setting on, with
 * the server's stores in Redis.
 */
public class WebSocketActivatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read by EchoActivator.start, so it has to be chosen before the modules start.
     */
    private static int port;
    /**
     * Zero means no Redis. Any positive value switches EchoActivator to cluster mode with Redis on
     * that port.
     */
    private static int redisPort;
    /**
     * Set only by the cluster test and ended by stopRedis after each test.
     */
    private Process redis;

    /**
     * A module that registers an echo event in the system namespace and moves the server to a
     * free port (and to the test's Redis).
     */
    public static class EchoActivator extends Activator implements Prepare {

        @Override
        public void prepare() {
            // The handler answers the same client with the payload prefixed by "server:", so
            // "hello" comes back as "server:hello".
            addMutable(EventKey.KEY, EventHolder.build("echo", String.class,
                    (client, data, ack) -> client.sendEvent("echo", "server:" + data)));
        }

        @Override
        public void start() {
            // Moves the socket server to the port picked in startAndEcho.
            WebSocketConfig.getInstance().setPort(port);
            if (redisPort > 0) {
                FineClusterConfig.getInstance().setCluster(true);
                // Puts the server's state store in Redis at the host and port set on the next two
                // lines.
                StateServerConfig.getInstance().setType("REDIS");
                RedisConfig.getInstance().setHost("127.0.0.1");
                RedisConfig.getInstance().setPort(redisPort);
            }
        }

        @Override
        public void stop() {
        }
    }

    @After
    public void stopRedis() throws Exception {
        if (redis != null) {
            // waitFor after destroy makes sure the process has ended before the next test runs.
            redis.destroy();
            redis.waitFor();
        }
    }

    private void startAndEcho() throws Exception {
        port = StateServerHosts.freePort();
        File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        Module root = TestWebApp.start("com/fr/web/websocket-modules.xml", webapp);
        Socket socket = IO.socket("http://127.0.0.1:" + port + WebSocketConstants.SYSTEM_NAMESPACE);
        try {
            // With a capacity of one only the first answer is kept, and offer drops any later ones
            // instead of blocking the socket thread.
            BlockingQueue<Object> answers = new ArrayBlockingQueue<Object>(1);
            socket.on("echo", args -> answers.offer(args[0]));
            // The event is emitted only once the connect event fires, so it is not sent before the
            // client has joined the namespace.
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("echo", "hello"));
            socket.connect();
            // poll returns null if no answer arrives within 20 seconds, which fails the
            // comparison.
            assertEquals("server:hello", answers.poll(20, TimeUnit.SECONDS));
            if (redisPort > 0) {
                try (Jedis jedis = new Jedis("127.0.0.1", redisPort)) {
                    // the nodes' messages go through Redis channels
                    assertTrue(jedis.pubsubChannels("*").contains("dispatch"));
                }
            }
        } finally {
            // The client is closed before the modules stop, even when an assertion fails.
            socket.close();
            root.stop();
        }
    }

    @Test
    public void clientGetsEventFromServer() throws Exception {
        // Reset because redisPort is static, and the cluster test may have set it earlier in the
        // same run.
        redisPort = 0;
        startAndEcho();
    }

    @Test
    public void clusterModeServerUsesRedis() throws Exception {
        redisPort = StateServerHosts.freePort();
        redis = new ProcessBuilder("redis-server", "--port", String.valueOf(redisPort), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").start();
        // Tries up to 100 times, 100 ms apart (about 10 s in all), until the Redis port accepts a
        // connection.
        for (int i = 0; i < 100 && !redisUp(); i++) {
            Thread.sleep(100);
        }
        startAndEcho();
    }

    private static boolean redisUp() {
        // Opening a plain TCP connection is enough to tell that Redis is listening, and a refused
        // connection throws IOException.
        try (java.net.Socket probe = new java.net.Socket("127.0.0.1", redisPort)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }
}
