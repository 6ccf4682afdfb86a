/*
 * Checks the layers the resource module builds over the current repository. These are the cache
 * that writes through to disk, the offline record that is replayed once the disk returns,
 * detection of files changed on disk, tree diffs, and the manual modification monitor. Each test
 * starts a server on a temporary webroot whose WEB-INF already holds reportlets/b.cpt containing
 * "old". stop resets the two static fault flags and stops the server. OutageRepository checks
 * those flags before its guarded disk calls. The flags are static and volatile because the test
 * thread sets them while other threads read them.
 */
package com.fr.io;

import com.fr.module.TestWebApp;
import com.fr.io.arch.ResourceArchitecture;
import com.fr.io.base.arch.DiffElement;
import com.fr.io.base.exception.ConnectionException;
import com.fr.io.arch.ManualModificationMonitor;
import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.cache.ehcache.element.ResourceElement;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.cache.repository.EhCacheRepository;
import com.fr.io.cache.utils.RepoCacheUtils;
import com.fr.io.monitor.BaseResourceAlterationListener;
import com.fr.io.monitor.ResourceAlterationObserver;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

    /**
     * The next call on the disk of the OUTAGE repository fails once with an error of another kind.
     */
    private static volatile boolean broken;

    @Before
    public void start() throws Exception {
        final File webapp = folder.newFolder("webroot");
        work = new File(webapp, "WEB-INF");
        // b.cpt is written before the server starts, so it already exists on disk when the cache
        // is built over it.
        write(work, "reportlets/b.cpt", "old");
        root = TestWebApp.start("server-startup.xml", webapp);
    }

    @After
    public void stop() {
        // The flags are static, so they are cleared here to keep one test's fault from reaching
        // the next.
        offline = false;
        broken = false;
        root.stop();
    }

    @Test
    public void writeThroughCacheReachesDisk() throws Exception {
        // The default repository LOCAL_ENV is served through a cache layer with this name.
        assertEquals("ARCH_LOCAL_ENV_CACHE", ResourceModuleContext.getCurrentRepo().getRepoName());

        ResourceIOUtils.write("reportlets/a.cpt", bytes("cached"));

        // The write through the cache is already on disk when it returns.
        assertEquals("cached", read(work, "reportlets/a.cpt"));
        assertArrayEquals(bytes("cached"), ResourceIOUtils.readBytes("reportlets/a.cpt"));
        assertTrue(ResourceIOUtils.delete("reportlets/a.cpt"));
        assertFalse(new File(work, "reportlets/a.cpt").exists());

        // a deleted directory takes its cached files with it
        ResourceIOUtils.write("reportlets/dir/c.cpt", bytes("in dir"));
        assertTrue(ResourceIOUtils.delete("reportlets/dir"));
        assertNull(ResourceIOUtils.readBytes("reportlets/dir/c.cpt"));
        assertEquals("", RepoCacheUtils.pathToKey(ResourceModuleContext.getConfig().getWorkRoot()));

        // a file the disk keeps is not reported deleted
        EhCacheRepository refusing = new EhCacheRepository("REFUSING", new FileSystemRepository("KEEPS", work.getAbsolutePath()) {
            @Override
            public boolean delete(String path) {
                return false;
            }
        }, SyncCacheContext.getCache());
        // The repository is called directly, so the path is absolute rather than relative to the
        // work root.
        assertFalse(refusing.delete(new File(work, "reportlets/b.cpt").getAbsolutePath()));
    }

    @Test
    public void fileChangedOnDiskIsNoticed() throws Exception {
        assertArrayEquals(bytes("old"), ResourceIOUtils.readBytes("reportlets/b.cpt"));

        write(work, "reportlets/b.cpt", "changed behind");

        // The change on disk is noticed in the background, so the test polls for up to 10 seconds
        // before the final check.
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
        // Registers the "Outage" identity so that installing the profile below produces an
        // OutageRepository.
        ResourceModuleContext.addFactory(new SimpleRepositoryFactory("Outage") {
            @Override
            public ResourceRepository produce(String repoName, String workRoot) {
                return new OutageRepository(repoName, workRoot);
            }
        });
        ProfileFactory.create("Outage", "OUTAGE", disk.getAbsolutePath()).install();
        ResourceModuleContext.apply("OUTAGE", RepositoryApplyPolicy.EXCLUSIVE);
        SyncCacheContext.setCacheMode(CacheMode.ACTIVE);
        // In ACTIVE cache mode, the current repository becomes the RTO layer over OUTAGE.
        assertEquals("ARCH_OUTAGE_RTO", ResourceModuleContext.getCurrentRepo().getRepoName());

        offline = true;
        // the outage is noticed on the next call that reaches the disk
        ResourceIOUtils.exist("reportlets/c.cpt");
        // written, then gone from the cache before it could be replayed
        ResourceIOUtils.write("reportlets/gone.cpt", bytes("gone"));
        // Removes the entry from the cache directly, keyed by its absolute disk path, so the
        // recorded write has nothing left to replay.
        SyncCacheContext.getCache().removeQuiet(ResourceElementKey.createFromPath(new File(disk, "reportlets/gone.cpt").getAbsolutePath()));
        // a cached file expired since is left out of a listing
        ResourceElement expiring = ResourceElement.create(new File(disk, "reportlets/expiring.cpt").getAbsolutePath(), bytes("x"));
        // With a time-to-live of 1, the entry has expired by the time the 1100 ms sleep below
        // ends.
        expiring.setTimeToLive(1);
        SyncCacheContext.getCache().putQuiet(expiring);
        ResourceIOUtils.write("reportlets/c.cpt", bytes("offline"));
        ResourceIOUtils.createFile("reportlets/d.cpt");
        Thread.sleep(1100);
        // Only c.cpt and d.cpt remain: gone.cpt was removed from the cache and expiring.cpt has
        // expired.
        assertEquals(2, ResourceIOUtils.listEntry("reportlets").length);
        assertArrayEquals(bytes("offline"), ResourceIOUtils.readBytes("reportlets/c.cpt"));
        // While offline, the write stays in the cache and has not reached the disk.
        assertFalse(new File(disk, "reportlets/c.cpt").exists());

        // the check after a probe that fails otherwise still replays
        broken = true;
        offline = false;
        long end = System.currentTimeMillis() + 15000;
        // d.cpt was recorded after c.cpt, so its arrival is used as the sign that the replay ran.
        // The wait lasts at most 15 seconds.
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
            // Compares the current tree with "there". A path only here is CREATE, a path only
            // there is REMOVE, differing content is UPDATE, and equal content is NORMAL.
            for (DiffElement element : SyncCacheContext.getArchitecture().diff(there)) {
                types.put(element.getPath(), element.getType());
            }
            assertEquals(Integer.valueOf(DiffElement.NORMAL), types.get("reportlets/same.cpt"));
            assertEquals(Integer.valueOf(DiffElement.UPDATE), types.get("reportlets/differs.cpt"));
            assertEquals(Integer.valueOf(DiffElement.CREATE), types.get("reportlets/b.cpt"));
            assertEquals(Integer.valueOf(DiffElement.REMOVE), types.get("reportlets/only-there.cpt"));

            there.add("top.cpt");
            assertNotNull(there.get("top.cpt"));
            there.remove("top.cpt");
            assertNull(there.get("top.cpt"));

            // top-level paths added at once are all kept
            int before = there.getRoot().getChildren().length;
            ExecutorService pool = Executors.newFixedThreadPool(8);
            for (int i = 0; i < 400; i++) {
                final String path = "t" + i + ".cpt";
                pool.submit(() -> there.add(path));
            }
            pool.shutdown();
            assertTrue(pool.awaitTermination(30, TimeUnit.SECONDS));
            assertEquals(before + 400, there.getRoot().getChildren().length);
        } finally {
            // The architecture is destroyed even when an assertion fails.
            there.destroy();
        }
    }

    @Test
    public void manualMonitorScansOnceAtATimeAndDestroysItsObservers() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger scans = new AtomicInteger();
        final AtomicBoolean destroyed = new AtomicBoolean();
        final List<String> created = new CopyOnWriteArrayList<String>();
        // without a filter
        ResourceAlterationObserver observer = new ResourceAlterationObserver(new FileSystemRepository("HERE", work.getAbsolutePath()), "reportlets") {
            @Override
            public void checkAndNotify() {
                if (scans.incrementAndGet() == 1) {
                    super.checkAndNotify();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            @Override
            public void destroy() {
                destroyed.set(true);
            }
        };
        observer.addListener(new BaseResourceAlterationListener() {
            @Override
            public void onFileCreate(String path) {
                created.add(path);
            }
        });
        // The observer records the tree before new.cpt is written, and the test expects the first
        // scan to report new.cpt as created.
        observer.initialize();
        write(work, "reportlets/new.cpt", "new");
        final ManualModificationMonitor monitor = new ManualModificationMonitor(observer);
        Thread first = new Thread(monitor);
        first.start();
        // Waits until the first scan is running, so both check calls below happen while it is
        // blocked.
        while (scans.get() == 0) {
            Thread.sleep(10);
        }
        // refused while the first scan runs, the second call as the first
        monitor.check();
        monitor.check();
        release.countDown();
        first.join();
        // Neither check reached checkAndNotify while the first scan ran.
        assertEquals(1, scans.get());
        assertEquals(Collections.singletonList("reportlets/new.cpt"), created);

        monitor.start();
        // start is expected to run one scan before it returns, which brings the count to 2.
        assertEquals(2, scans.get());
        monitor.stop();
        // stop is expected to destroy the observer.
        assertTrue(destroyed.get());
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

        /**
         * broken is checked first, so a single IllegalStateException happens even while offline
         * and then clears itself. offline throws ConnectionException on every call until the test
         * clears it.
         */
        private static void check() {
            if (broken) {
                broken = false;
                throw new IllegalStateException("broken once");
            }
            if (offline) {
                throw new ConnectionException();
            }
        }

        /**
         * Only getEntry, exist, write and createFile check the flags. Every other call goes
         * straight to disk.
         */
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
