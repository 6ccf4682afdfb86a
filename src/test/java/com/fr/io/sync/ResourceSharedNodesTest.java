/*
 * Checks a shared main repository across two node JVMs. start builds both web apps with
 * ResourceSyncNodesTest.webapp and places s.cpt holding "old" in a folder that both nodes will
 * use. While the program runs alone on a, it installs a FileSystem profile marked shared on that
 * folder, and only then is cluster mode turned on. Both nodes then start as ResourceNodeMain
 * processes driven by text commands through NodeProcess. stop shuts down the Redis and both nodes.
 */
package com.fr.io.sync;

import com.fr.cluster.NodeProcess;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryProfile;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/**
 * Two nodes as in {@link ResourceSyncNodesTest} whose main repository is one folder that both
 * share: no sync layer is built, and a node's write drops the file from the other's cache.
 */
public class ResourceSharedNodesTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static NodeProcess a;
    private static NodeProcess b;
    private static Process redis;

    @BeforeClass
    public static void start() throws Exception {
        File webA = ResourceSyncNodesTest.webapp(folder, "a");
        File webB = ResourceSyncNodesTest.webapp(folder, "b");
        // s.cpt is written before either node starts, so b's first read gets "old".
        final File shared = folder.newFolder("shared");
        new File(shared, "reportlets").mkdirs();
        Files.write(new File(shared, "reportlets/s.cpt").toPath(), "old".getBytes(StandardCharsets.UTF_8));
        // The runnable runs while the program is up alone on a, so the profile goes into the
        // settings that both nodes later share through a's database folder.
        redis = ResourceSyncNodesTest.cluster(webA, () -> {
            RepositoryProfile profile = ProfileFactory.create("FileSystem", "SHARED", shared.getPath());
            profile.setShared(true);
            try {
                // install and apply can throw checked exceptions that a Runnable cannot declare,
                // so they are wrapped.
                profile.install().apply();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        a = new NodeProcess(ResourceNodeMain.class, "resource-node-shared-a", webA);
        b = new NodeProcess(ResourceNodeMain.class, "resource-node-shared-b", webB);
    }

    @AfterClass
    public static void stop() throws Exception {
        NodeProcess.stopAll(redis, b, a);
    }

    @Test
    public void writeOnOneNodeDropsTheFileFromTheOthersCache() throws Exception {
        // Each node's repository name is checked first, polled with the expected answer.
        assertEquals("ARCH_SHARED_CACHE", a.poll("repo", "ARCH_SHARED_CACHE"));
        assertEquals("ARCH_SHARED_CACHE", b.poll("repo", "ARCH_SHARED_CACHE"));
        // Reading on b first puts the file into b's cache, so the last read shows that the write
        // on a dropped it, not merely that b loaded it for the first time.
        assertEquals("old", b.ask("read reportlets/s.cpt"));
        assertEquals("written", a.ask("write reportlets/s.cpt new"));
        assertEquals("new", b.poll("read reportlets/s.cpt", "new"));
    }
}
