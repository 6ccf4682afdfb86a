/*
 * Starts three redis-server processes in cluster mode on free ports and joins them with redis-cli
 * --cluster create as three masters. It waits until each node reports cluster_state:ok, then
 * starts the program's modules. It then points RedisClusterConfig at the three nodes and selects
 * the REDIS_CLUSTER type. The tests run the shared state hub checks and a semaphore hand-off
 * through that cluster.
 */
package com.fr.store;

import com.fr.collections.FineCollections;
import com.fr.collections.api.FineSemaphore;
import com.fr.module.Module;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The state hub and the collections of a cluster node on a Redis Cluster of three redis-server
 * processes of this test.
 */
public class RedisClusterStateHubTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The redis-server processes, stopped together after the class.
     */
    private static final List<Process> NODES = new ArrayList<Process>();
    private static Module root;

    @BeforeClass
    public static void start() throws Exception {
        final List<Integer> ports = new ArrayList<Integer>();
        List<String> create = new ArrayList<String>();
        create.add("redis-cli");
        create.add("--cluster");
        create.add("create");
        while (ports.size() < 3) {
            // the cluster bus listens on the port + 10000
            int port = StateServerHosts.freePort();
            // Ports must be distinct and below 55000 so that the port plus 10000 stays a valid
            // port; any other port is skipped and another is drawn.
            if (port < 55000 && !ports.contains(port)) {
                File dir = folder.newFolder("node" + port);
                // Each node gets its own folder, named by its port.
                NODES.add(StateServerHosts.startRedis(port, dir, "--cluster-enabled", "yes"));
                ports.add(port);
                create.add(StateServerHosts.HOST + ":" + port);
            }
        }
        create.add("--cluster-replicas");
        create.add("0");
        // --cluster-yes answers the confirmation prompt, and all output goes to create.log in the
        // class folder.
        create.add("--cluster-yes");
        Process created = new ProcessBuilder(create).redirectErrorStream(true)
                .redirectOutput(new File(folder.getRoot(), "create.log")).start();
        // Setup fails unless creation exits with 0 within 60 seconds.
        assertTrue(created.waitFor(60, TimeUnit.SECONDS) && created.exitValue() == 0);
        for (int port : ports) {
            waitClusterOk(port);
        }
        root = StateServerHosts.startModules(folder.getRoot());
        Configurations.update(new WorkerAdaptor(RedisClusterConfig.class, StateServerConfig.class) {
            @Override
            public void run() {
                for (int port : ports) {
                    // All three nodes are added in the same configuration update that sets the
                    // type.
                    RedisClusterConfig.getInstance().addServer(new HostAndPort(StateServerHosts.HOST, port, ""));
                }
                StateServerConfig.getInstance().setType("REDIS_CLUSTER");
            }
        });
        StateServerHosts.clusterMode(true);
    }

    /**
     * Polls cluster info up to 100 times, 200 ms apart, and throws if the node never reports ok.
     */
    private static void waitClusterOk(int port) throws Exception {
        for (int i = 0; i < 100; i++) {
            Process info = new ProcessBuilder("redis-cli", "-h", StateServerHosts.HOST, "-p", String.valueOf(port), "cluster", "info").start();
            String out = new String(info.getInputStream().readAllBytes());
            info.waitFor();
            if (out.contains("cluster_state:ok")) {
                return;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("Redis Cluster not ready on " + port);
    }

    @AfterClass
    public static void stop() throws Exception {
        StateServerHosts.clusterMode(false);
        // root is null if setup failed before the modules started.
        if (root != null) {
            root.stop();
        }
        StateServerHosts.stop(NODES.toArray(new Process[0]));
    }

    @Test
    public void clusterServiceExpiresAfterLastAccessAndFindsByAlias() throws Exception {
        StateHubTest.assertExpiryAndAlias(StateHubManager.applyForService("cluster"));
    }

    @Test
    public void releasedPermitReachesTheWaiterThroughTheCluster() throws Exception {
        FineSemaphore semaphore = FineCollections.getInstance().getClient().getSemaphore("cluster");
        // With no permits, the waiter below blocks.
        assertTrue(semaphore.trySetPermits(0));
        CompletableFuture<Boolean> waiter = CompletableFuture.supplyAsync(() -> {
            try {
                // The waiter fetches the semaphore by name through its own call, on another
                // thread.
                return FineCollections.getInstance().getClient().getSemaphore("cluster").tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        });
        // After 300 ms the waiter must still be blocked.
        Thread.sleep(300);
        assertFalse(waiter.isDone());
        // The single released permit must reach the waiter within 5 seconds.
        semaphore.release();
        assertTrue(waiter.get(5, TimeUnit.SECONDS));
    }
}
