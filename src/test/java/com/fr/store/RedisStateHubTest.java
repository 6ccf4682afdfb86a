/*
 * Starts two redis-server processes on free ports in the class folder, then starts the program's
 * modules in cluster mode against the first. The tests run the shared expiry and alias checks, a
 * put and get through a caller's serializer, and a switch of the Redis setting between the two
 * servers.
 */
package com.fr.store;

import com.fr.module.Module;
import com.fr.serialization.Serializer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The state hub of a cluster node on Redis: the program's modules started against redis-server
 * processes of this test.
 */
public class RedisStateHubTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static int port;
    private static int otherPort;
    private static Process redis;
    private static Process otherRedis;
    private static Module root;

    @BeforeClass
    public static void start() throws Exception {
        port = StateServerHosts.freePort();
        otherPort = StateServerHosts.freePort();
        redis = StateServerHosts.startRedis(port, folder.getRoot());
        otherRedis = StateServerHosts.startRedis(otherPort, folder.getRoot());
        root = StateServerHosts.startModules(folder.getRoot());
        // The modules use the first server; the second serves only the switch test.
        StateServerHosts.useRedis(port);
        StateServerHosts.clusterMode(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Cluster mode is turned off before the modules stop.
        StateServerHosts.clusterMode(false);
        root.stop();
        StateServerHosts.stop(redis, otherRedis);
    }

    @Test
    public void redisServiceExpiresAfterLastAccessAndFindsByAlias() throws Exception {
        StateHubTest.assertExpiryAndAlias(StateHubManager.applyForService("redis"));
    }

    @Test
    public void valueSavedWithASerializerIsReadWithIt() throws Exception {
        // Stores the string as raw UTF-8 bytes and reads the whole input back.
        Serializer<String> text = new Serializer<String>() {
            @Override
            public void serialize(String obj, OutputStream out) throws Exception {
                out.write(obj.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public String deserialize(InputStream in) throws Exception {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        };
        StateHubService service = StateHubManager.applyForService("text");
        service.put("key", "plain text", text);
        assertEquals("plain text", service.get("key", text));
    }

    @Test
    public void changedRedisSettingRebuildsThePool() throws Exception {
        StateHubService service = StateHubManager.applyForService("moved");
        service.put("key", "first server");
        try {
            StateServerHosts.useRedis(otherPort);
            // The other server is empty, so the key from the first server is not found.
            assertNull(service.get("key"));
            service.put("key", "second server");
        } finally {
            // Switched back in finally so a failure still leaves the other tests on the first
            // server.
            StateServerHosts.useRedis(port);
        }
        // The first server kept its value, and the second put went only to the other server.
        assertEquals("first server", service.get("key"));
        // The monitor counts a single state for this service after the switch back.
        assertEquals(1, service.getMonitor().getStateCount());
    }
}
