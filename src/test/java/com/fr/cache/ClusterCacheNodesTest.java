/*
 * Starts the modules once, alone, on a new web app folder, starts the Redis state server through
 * NodeProcess.clusterMode, and stops the lone modules before launching two CacheNodeMain JVMs on
 * that same folder. The tests send commands and compare the answer lines. ask is used for the node
 * that acted; poll, which takes the expected answer, is used when reading on the other node.
 */
package com.fr.cache;

import com.fr.module.TestWebApp;
import com.fr.cluster.NodeProcess;
import com.fr.module.Module;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;

/**
 * Attachments and the general cache on two nodes of the program, two JVMs on 127.0.0.1 that share
 * one workspace (so one database and one resource folder) and a Redis server as the state server.
 */
public class ClusterCacheNodesTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process redis;
    private static NodeProcess a;
    private static NodeProcess b;

    @BeforeClass
    public static void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        Module alone = TestWebApp.start("com/fr/cache/cache-node-modules.xml", webapp);
        redis = NodeProcess.clusterMode("cache-redis");
        alone.stop();
        a = new NodeProcess(CacheNodeMain.class, "cache-node-a", webapp);
        b = new NodeProcess(CacheNodeMain.class, "cache-node-b", webapp);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Everything started in start, Redis included, is stopped here.
        NodeProcess.stopAll(redis, b, a);
    }

    @Test
    public void attachmentAddedOnOneNodeIsReadAndRemovedOnTheOther() throws Exception {
        String id = a.ask("attach hello");
        // Node b reads what node a stored, in the CacheNodeMain format: file name, then content.
        assertEquals("a.txt hello", b.ask("read " + id));
        assertEquals("removed", b.ask("unattach " + id));
        // The removal on b is visible on a as an absent attachment.
        assertEquals("null", a.ask("read " + id));
    }

    @Test
    public void cachePutOnOneNodeIsReadOnTheOther() throws Exception {
        assertEquals("put", a.ask("put k v1"));
        // The value written on a is read on b with poll, which is given the answer it waits for.
        assertEquals("v1", b.poll("get k", "v1"));
        assertEquals("put", b.ask("put k v2"));
        assertEquals("v2", a.poll("get k", "v2"));
        // "true" because k was present when it was removed.
        assertEquals("true", a.ask("del k"));
        assertEquals("null", b.poll("get k", "null"));
    }
}
