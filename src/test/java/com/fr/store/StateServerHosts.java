/*
 * Test helpers for the state server: startModules starts the program's modules in a web app under
 * a given folder, clusterMode swaps what ClusterBridge holds between a proxy that reports cluster
 * mode and the empty cluster, useRedis and useType write settings inside Configurations.update
 * transactions, and startRedis, freePort and stop run local redis-server processes. A port from
 * freePort is meant to be passed to startRedis and then to useRedis, so that the Redis config
 * points at the process just started.
 */
package com.fr.store;

import com.fr.module.TestWebApp;
import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.Cluster;
import com.fr.cluster.core.EmptyCluster;
import com.fr.module.Module;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program's modules up to the state server, started in a web app in a temp folder, and
 * redis-server processes on free ports of 127.0.0.1.
 */
public class StateServerHosts {

    public static final String HOST = "127.0.0.1";

    /**
     * The standalone cluster parts, but in cluster mode.
     */
    private static final Cluster CLUSTER = (Cluster) Proxy.newProxyInstance(Cluster.class.getClassLoader(),
            new Class[]{Cluster.class}, (proxy, method, args) ->
                    method.getName().equals("isClusterMode") ? Boolean.TRUE : method.invoke(EmptyCluster.getInstance(), args));

    public static Module startModules(File folder) {
        File webapp = new File(folder, "webroot");
        // mkdirs creates webroot and its WEB-INF together, and does nothing if they already exist.
        new File(webapp, "WEB-INF").mkdirs();
        return TestWebApp.start("com/fr/store/state-modules.xml", webapp);
    }

    /**
     * What the cluster modules do to ClusterBridge once this node has joined a cluster.
     */
    public static void clusterMode(boolean on) {
        // Passing false puts EmptyCluster's instance back, so a test that turned cluster mode on
        // can restore the standalone state.
        ClusterBridge.setCluster(on ? CLUSTER : EmptyCluster.getInstance());
    }

    public static void useRedis(final int port) {
        // Host and port are set in the same worker, so the RedisConfig change is committed as one
        // update.
        Configurations.update(new WorkerAdaptor(RedisConfig.class) {
            @Override
            public void run() {
                RedisConfig.getInstance().setHost(HOST);
                RedisConfig.getInstance().setPort(port);
            }
        });
    }

    public static void useType(final String type) {
        Configurations.update(new WorkerAdaptor(StateServerConfig.class) {
            @Override
            public void run() {
                StateServerConfig.getInstance().setType(type);
            }
        });
    }

    public static int freePort() throws IOException {
        // Port 0 makes the OS choose an unused port. The socket is closed when the method returns,
        // so the port is only reported, not held, and the caller binds it afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts redis-server on the port and waits until it answers.
     */
    public static Process startRedis(int port, File dir, String... options) throws Exception {
        // An empty --save and --appendonly no turn off both RDB snapshots and the append-only
        // file, so the server keeps nothing on disk between runs; --dir gives its working
        // directory. Extra options are added after these.
        List<String> command = new ArrayList<String>(Arrays.asList("redis-server", "--port", String.valueOf(port),
                "--bind", HOST, "--save", "", "--appendonly", "no", "--dir", dir.getPath()));
        command.addAll(Arrays.asList(options));
        // stderr is merged into stdout and written to dir, for example to redis-6380.log for port
        // 6380.
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(dir, "redis-" + port + ".log")).start();
        // At most 100 pings spaced 100 ms apart, which gives the server about 10 seconds plus the
        // time the pings take.
        for (int i = 0; i < 100; i++) {
            if (ping(port)) {
                return process;
            }
            Thread.sleep(100);
        }
        // The process is destroyed before throwing, so a server that failed to answer is not left
        // running.
        process.destroy();
        throw new IllegalStateException("redis-server did not start on " + port);
    }

    /**
     * Sends an inline PING and reads at most 7 bytes, the length of "+PONG\r\n". Any IOException,
     * such as a refused connection while the server is still starting, counts as no answer. If the
     * first read brings fewer than 5 bytes, the check fails and the next try runs.
     */
    private static boolean ping(int port) {
        try (Socket socket = new Socket(HOST, port)) {
            OutputStream out = socket.getOutputStream();
            out.write("PING\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            InputStream in = socket.getInputStream();
            byte[] reply = new byte[7];
            int read = in.read(reply);
            return read > 0 && new String(reply, 0, read, StandardCharsets.US_ASCII).startsWith("+PONG");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Null entries are skipped, so callers can pass processes that never started. Each process is
     * destroyed and awaited in the order given before the next one is handled.
     */
    public static void stop(Process... processes) throws InterruptedException {
        for (Process process : processes) {
            if (process != null) {
                process.destroy();
                process.waitFor();
            }
        }
    }
}
