package com.fr.cluster;

import com.fr.cluster.engine.base.FineClusterConfig;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.store.StateServerHosts;
import com.fr.store.impl.redis.RedisConfig;
import com.fr.third.jgroups.util.Util;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A node of the program in a JVM of its own on 127.0.0.1, for the tests that need two: its main
 * class gets the web app folder and the further arguments, may listen on jetty.http.port, prints
 * "&gt;&gt; ready ID" once up, then answers each command line on its standard input with a line
 * "&gt;&gt; answer" until "stop". Its log goes to target/LOG.log.
 */
public class NodeProcess {

    public final int port;
    public final String id;
    private final Process process;
    private final BufferedReader out;
    private final PrintWriter in;

    public NodeProcess(Class<?> main, String log, File webapp, String... args) throws Exception {
        port = StateServerHosts.freePort();
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("--add-")) {
                command.add(arg);
            }
        }
        command.add("-Djava.net.preferIPv4Stack=true");
        command.add("-Djetty.http.port=" + port);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.add(webapp.getPath());
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectError(new File("target/" + log + ".log")).start();
        out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        in = new PrintWriter(process.getOutputStream(), true);
        String ready = answer();
        if (!ready.startsWith("ready ")) {
            throw new IllegalStateException(ready);
        }
        id = ready.substring("ready ".length());
    }

    public String answer() throws Exception {
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            if (line.startsWith(">> ")) {
                return line.substring(3);
            }
        }
        throw new IllegalStateException("node ended");
    }

    public String ask(String command) throws Exception {
        in.println(command);
        return answer();
    }

    /**
     * Asks again for up to 30 s until the answer contains the text; the last answer.
     */
    public String poll(String command, String text) throws Exception {
        String answer = ask(command);
        for (int i = 0; i < 60 && !answer.contains(text); i++) {
            Thread.sleep(500);
            answer = ask(command);
        }
        return answer;
    }

    public void stop() throws Exception {
        in.println("stop");
        process.waitFor();
    }

    /**
     * With the program's modules started, starts a redis-server on a free port of 127.0.0.1 (its
     * log target/LOG.log) and stores cluster mode: that Redis, loopback addresses, and JGroups
     * ports of their own, away from other clusters on this machine. The Redis.
     */
    public static Process clusterMode(String log) throws Exception {
        final int redisPort = StateServerHosts.freePort();
        final int portShift = 10000 + new Random().nextInt(200) * 100;
        Process redis = new ProcessBuilder("redis-server", "--bind", "127.0.0.1", "--port", String.valueOf(redisPort),
                "--save", "", "--appendonly", "no").redirectOutput(new File("target/" + log + ".log")).start();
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
        return redis;
    }

    /**
     * Stops the nodes in the order given, skipping those not started or already stopped, then the
     * Redis of {@link #clusterMode}.
     */
    public static void stopAll(Process redis, NodeProcess... nodes) throws Exception {
        for (NodeProcess node : nodes) {
            if (node != null) {
                node.stop();
            }
        }
        if (redis != null) {
            redis.destroy();
            redis.waitFor();
        }
    }
}
