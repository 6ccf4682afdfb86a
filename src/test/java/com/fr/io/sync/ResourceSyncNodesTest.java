/*
 * Drives two ResourceNodeMain JVMs, a and b, through NodeProcess text commands to check file sync
 * between nodes. start builds both web apps and runs the program alone on a once to turn cluster
 * mode on. It then seeds identical files on both disks and starts a. While b is not yet running,
 * it writes early.cpt through a and gives b a different copy on disk, and only then starts b. The
 * tests share the two running nodes, so each test works on files of its own name. The static
 * helpers webapp, write and cluster are also used by ResourceSharedNodesTest.
 */
package com.fr.io.sync;

import com.fr.module.TestWebApp;
import com.fr.cluster.NodeProcess;
import com.fr.io.sync.exception.ResourceSyncException;
import com.fr.module.Module;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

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
    private static NodeProcess a;
    private static NodeProcess b;
    private static Process redis;

    @BeforeClass
    public static void start() throws Exception {
        webA = webapp(folder, "a");
        webB = webapp(folder, "b");
        // Runs before any node process starts, because this lone run is the one that switches
        // cluster mode on.
        redis = cluster(webA, null);
        // same.cpt and other.cpt start out identical on both disks, so later tests can change one
        // side behind the program's back.
        write(webA, "reportlets/same.cpt", "same");
        write(webB, "reportlets/same.cpt", "same");
        write(webA, "reportlets/other.cpt", "same");
        write(webB, "reportlets/other.cpt", "same");
        a = new NodeProcess(ResourceNodeMain.class, "resource-node-a", webA);
        // changed through the program while b is away, and otherwise on b's disk
        a.ask("write reportlets/early.cpt before b");
        // Written after a's program write, so b's disk holds a different version that b's
        // bootstrap sync must replace.
        write(webB, "reportlets/early.cpt", "b's own");
        b = new NodeProcess(ResourceNodeMain.class, "resource-node-b", webB);
    }

    /**
     * Starts the program alone on the web app and turns cluster mode on, with a Redis and ports
     * of their own, after the work given; the Redis.
     */
    static Process cluster(final File webapp, Runnable alsoAlone) throws Exception {
        // The module tree is up only while alsoAlone and clusterMode run, and it is stopped before
        // the nodes start.
        Module alone = TestWebApp.start("server-startup.xml", webapp);
        if (alsoAlone != null) {
            alsoAlone.run();
        }
        // The returned Redis process is the caller's to stop.
        Process redis = NodeProcess.clusterMode("resource-redis");
        alone.stop();
        return redis;
    }

    /**
     * A web app folder with a node id of its own; b's database folder is a's.
     */
    static File webapp(TemporaryFolder folder, String name) throws Exception {
        File webapp = folder.newFolder("web" + name);
        // Each node takes its id from WEB-INF/config/cluster.properties; for "a" that is node-a.
        write(webapp, "config/cluster.properties", "id=node-" + name);
        // Creates only WEB-INF, so b's symbolic link has a parent folder but no existing embed.
        new File(webapp, "WEB-INF/embed").getParentFile().mkdirs();
        if (name.equals("a")) {
            new File(webapp, "WEB-INF/embed").mkdirs();
        } else {
            // b's embed is a link to weba's, which relies on the folder name being "web" plus
            // name. Only a gets a real folder, so a must be built before b.
            Files.createSymbolicLink(new File(webapp, "WEB-INF/embed").toPath(),
                    new File(webapp.getParentFile(), "weba/WEB-INF/embed").toPath());
        }
        return webapp;
    }

    static void write(File webapp, String path, String text) throws Exception {
        // Paths are relative to WEB-INF, where the workspace lives.
        File file = new File(webapp, "WEB-INF/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stop() throws Exception {
        NodeProcess.stopAll(redis, b, a);
    }

    @Test
    public void writeOnOneNodeIsReadOnTheOtherAndDeleteReachesIt() throws Exception {
        assertEquals("written", a.ask("write reportlets/x.cpt first text"));
        // disk shows the file reached b's workspace itself, not just b's view of it through the
        // program.
        assertEquals("first text", b.ask("disk reportlets/x.cpt"));
        assertEquals("first text", b.ask("read reportlets/x.cpt"));
        assertEquals("true", a.ask("delete reportlets/x.cpt"));
        assertEquals("none", b.ask("disk reportlets/x.cpt"));
    }

    @Test
    public void lateNodeCatchesUpThroughBootstrapSyncAndKeepsItsOwnCopyAsBackup() throws Exception {
        // b catches up through its bootstrap sync after it starts, so the disk is polled until the
        // text arrives.
        assertEquals("before b", b.poll("disk reportlets/early.cpt", "before b"));
        // b's own earlier copy is kept exactly once among its sync backups.
        assertEquals("[b's own]", backups("early.cpt").toString());
        assertTrue(a.poll("messages", "Resources differed from node").contains("Resources differed from node"));
    }

    @Test
    public void fileChangedBehindTheProgramIsRepairedFromTheCalibrationNode() throws Exception {
        // Changed on b's disk behind the program; the read serves a's version, and the disk is
        // repaired to match it.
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
            // Restored in finally because the nodes are shared with the other tests, which expect
            // a to be the calibration node; a.id holds a's node id.
            b.ask("calibration " + a.id);
        }
        // The failed confirmation is also left as a message on b.
        assertTrue(b.ask("messages").contains("Resource synchronisation failed on node"));
    }

    @Test
    public void fileChangedBehindTheProgramOnTheCalibrationNodeReachesTheOther() throws Exception {
        // Written on a's disk directly, with no command to either node, so b is polled until the
        // file shows up.
        write(webA, "reportlets/manual.cpt", "by hand");
        assertEquals("by hand", b.poll("disk reportlets/manual.cpt", "by hand"));
    }

    /**
     * What b's sync backups hold of files of that name.
     */
    private static List<String> backups(final String name) throws Exception {
        final List<String> found = new ArrayList<String>();
        // Walks every backup folder under b's sync_backup and collects the contents of files with
        // that name. If sync_backup is missing, walkFileTree throws.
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
        // Gives b's thread time to try the lock; it must still be waiting while a holds it.
        Thread.sleep(2000);
        assertEquals("waiting", b.ask("waited"));
        assertEquals("unlocked", a.ask("unlock"));
        // Once a releases, b's thread gets the lock, so waited turns to "locked" after a while.
        assertEquals("locked", b.poll("waited", "locked"));
    }
}
