package com.fr.io;

import com.fr.module.TestWebApp;
import com.fr.io.arch.ResourceArchitecture;
import com.fr.io.base.arch.DiffElement;
import com.fr.io.base.exception.ConnectionException;
import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.fs.FileSystemRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.module.Module;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The layers over the current repository of the server started from server-startup.xml: the
 * resource cache writing through to disk, the offline record of the RTO cache, and files changed
 * on disk behind the program.
 */
public class SyncCacheContextTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File work;
    private Module root;

    /**
     * The disk of the OUTAGE repository, unreachable while offline, as a file server is during an
     * outage.
     */
    private static volatile boolean offline;

    @Before
    public void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        work = new File(webapp, "WEB-INF");
        write(work, "reportlets/b.cpt", "old");
        root = TestWebApp.start("server-startup.xml", webapp);
    }

    @After
    public void stop() {
        offline = false;
        root.stop();
    }

    @Test
    public void writeThroughCacheReachesDisk() throws Exception {
        assertEquals("ARCH_LOCAL_ENV_CACHE", ResourceModuleContext.getCurrentRepo().getRepoName());

        ResourceIOUtils.write("reportlets/a.cpt", bytes("cached"));

        assertEquals("cached", read(work, "reportlets/a.cpt"));
        assertArrayEquals(bytes("cached"), ResourceIOUtils.readBytes("reportlets/a.cpt"));
        assertTrue(ResourceIOUtils.delete("reportlets/a.cpt"));
        assertFalse(new File(work, "reportlets/a.cpt").exists());
    }

    @Test
    public void fileChangedOnDiskIsNoticed() throws Exception {
        assertArrayEquals(bytes("old"), ResourceIOUtils.readBytes("reportlets/b.cpt"));

        write(work, "reportlets/b.cpt", "changed behind");

        long end = System.currentTimeMillis() + 10000;
        while (!"changed behind".equals(new String(ResourceIOUtils.readBytes("reportlets/b.cpt"), StandardCharsets.UTF_8))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertArrayEquals(bytes("changed behind"), ResourceIOUtils.readBytes("reportlets/b.cpt"));
    }

    @Test
    public void offlineWriteIsReplayed() throws Exception {
        File disk = folder.newFolder("outage");
        ResourceModuleContext.addFactory(new SimpleRepositoryFactory("Outage") {
            @Override
            public ResourceRepository produce(String repoName, String workRoot) {
                return new OutageRepository(repoName, workRoot);
            }
        });
        ProfileFactory.create("Outage", "OUTAGE", disk.getAbsolutePath()).install();
        ResourceModuleContext.apply("OUTAGE", RepositoryApplyPolicy.EXCLUSIVE);
        SyncCacheContext.setCacheMode(CacheMode.ACTIVE);
        assertEquals("ARCH_OUTAGE_RTO", ResourceModuleContext.getCurrentRepo().getRepoName());

        offline = true;
        // the outage is noticed on the next call that reaches the disk
        ResourceIOUtils.exist("reportlets/c.cpt");
        ResourceIOUtils.write("reportlets/c.cpt", bytes("offline"));
        ResourceIOUtils.createFile("reportlets/d.cpt");
        assertArrayEquals(bytes("offline"), ResourceIOUtils.readBytes("reportlets/c.cpt"));
        assertFalse(new File(disk, "reportlets/c.cpt").exists());

        offline = false;
        long end = System.currentTimeMillis() + 15000;
        while (!new File(disk, "reportlets/d.cpt").exists() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("offline", read(disk, "reportlets/c.cpt"));
        assertTrue(new File(disk, "reportlets/d.cpt").isFile());
    }

    @Test
    public void diffComparesDigestsOfBothTrees() throws Exception {
        File other = folder.newFolder("other");
        ResourceIOUtils.write("reportlets/same.cpt", bytes("same"));
        ResourceIOUtils.write("reportlets/differs.cpt", bytes("here"));
        write(other, "reportlets/same.cpt", "same");
        write(other, "reportlets/differs.cpt", "there");
        write(other, "reportlets/only-there.cpt", "there");
        ResourceArchitecture there = new ResourceArchitecture(new FileSystemRepository("THERE", other.getAbsolutePath()), true);
        try {
            Map<String, Integer> types = new HashMap<String, Integer>();
            for (DiffElement element : SyncCacheContext.getArchitecture().diff(there)) {
                types.put(element.getPath(), element.getType());
            }
            assertEquals(Integer.valueOf(DiffElement.NORMAL), types.get("reportlets/same.cpt"));
            assertEquals(Integer.valueOf(DiffElement.UPDATE), types.get("reportlets/differs.cpt"));
            assertEquals(Integer.valueOf(DiffElement.CREATE), types.get("reportlets/b.cpt"));
            assertEquals(Integer.valueOf(DiffElement.REMOVE), types.get("reportlets/only-there.cpt"));
        } finally {
            there.destroy();
        }
    }

    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File dir, String path, String content) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(content));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The local disk behind a connection that can fail.
     */
    private static class OutageRepository extends FileSystemRepository {

        OutageRepository(String repoName, String workRoot) {
            super(repoName, workRoot);
        }

        private static void check() {
            if (offline) {
                throw new ConnectionException();
            }
        }

        @Override
        public FineFileEntry getEntry(String path) {
            check();
            return super.getEntry(path);
        }

        @Override
        public boolean exist(String path) {
            check();
            return super.exist(path);
        }

        @Override
        public void write(String path, byte[] bytes) {
            check();
            super.write(path, bytes);
        }

        @Override
        public boolean createFile(String path) {
            check();
            return super.createFile(path);
        }
    }
}
