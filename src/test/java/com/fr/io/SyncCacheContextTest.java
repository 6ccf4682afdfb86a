package com.fr.io;

import com.fr.config.dao.DaoContext;
import com.fr.config.entity.ClassHelper;
import com.fr.config.entity.Entity;
import com.fr.config.entity.XmlEntity;
import com.fr.io.arch.ResourceArchitecture;
import com.fr.io.base.ResourcePaths;
import com.fr.io.base.arch.DiffElement;
import com.fr.io.base.exception.ConnectionException;
import com.fr.io.base.provider.FactoryLoaderProvider;
import com.fr.io.base.provider.RepositoryInstallerProvider;
import com.fr.io.base.provider.RepositoryManagerProvider;
import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.cache.config.ResourceCacheConfig;
import com.fr.io.config.ResourceModuleConfig;
import com.fr.io.config.ResourceModuleConfigProvider;
import com.fr.io.context.RepositoryContextProvider;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.factory.FactoryLoader;
import com.fr.io.installer.RepositoryInstaller;
import com.fr.io.lock.LockFactory;
import com.fr.io.lock.ResourceLockFactory;
import com.fr.io.manager.ServiceRepositoryManager;
import com.fr.io.monitor.ResourceEntry;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.fs.FSRepositoryFactory;
import com.fr.io.repository.base.fs.FileSystemRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.db.DBContext;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The layers over the current repository on one node: the resource cache writing through to
 * disk, the offline record of the RTO cache, and files changed on disk behind the program.
 */
public class SyncCacheContextTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File root;

    /**
     * The local disk, unreachable while offline, as a file server is during an outage.
     */
    private static volatile boolean offline;

    @BeforeClass
    public static void startModule() throws Exception {
        Properties settings = new Properties();
        settings.load(DBContext.class.getResourceAsStream("db.properties"));
        settings.setProperty("hibernate.connection.url", settings.getProperty("hibernate.connection.url")
                .replace("${workspace}", folder.newFolder("db").getAbsolutePath()));
        DBContext.start(settings, Entity.class, XmlEntity.class, ClassHelper.class);

        root = folder.newFolder("env");
        ResourceModuleContext.setRepositoryContext(new RepositoryContextProvider() {
            @Override
            public FactoryLoaderProvider getFactoryLoader() {
                return FactoryLoader.getInstance();
            }

            @Override
            public ResourceModuleConfigProvider getConfig() {
                return ResourceModuleConfig.getInstance();
            }

            @Override
            public RepositoryManagerProvider getManager() {
                return ServiceRepositoryManager.getInstance();
            }

            @Override
            public RepositoryInstallerProvider getInstaller() {
                return RepositoryInstaller.getInstance();
            }

            @Override
            public LockFactory getLockFactory() {
                return ResourceLockFactory.getInstance();
            }
        });
        ResourceModuleContext.addFactory(FSRepositoryFactory.getInstance());
        ResourceModuleContext.addFactory(new SimpleRepositoryFactory("Outage") {
            @Override
            public ResourceRepository produce(String repoName, String workRoot) {
                return new OutageRepository(repoName, workRoot);
            }
        });
        ProfileFactory.create("FileSystem", "LOCAL_ENV", root.getAbsolutePath()).install();
        ProfileFactory.create("Outage", "OUTAGE", root.getAbsolutePath()).install();
        ResourceModuleContext.apply("LOCAL_ENV", RepositoryApplyPolicy.EXCLUSIVE);
        ResourcePaths.register("reportlets", true);
        ResourceIOUtils.setIsolationMode(false);
    }

    @After
    public void destroyLayers() {
        SyncCacheContext.destroy();
    }

    @AfterClass
    public static void stopModule() {
        DaoContext.clean();
        DBContext.stop();
    }

    @Test
    public void writeThroughCacheReachesDisk() throws Exception {
        SyncCacheContext.build();
        assertEquals("ARCH_LOCAL_ENV_CACHE", ResourceModuleContext.getCurrentRepo().getRepoName());

        ResourceIOUtils.write("reportlets/a.cpt", bytes("cached"));

        assertEquals("cached", new String(Files.readAllBytes(new File(root, "reportlets/a.cpt").toPath()), StandardCharsets.UTF_8));
        assertArrayEquals(bytes("cached"), ResourceIOUtils.readBytes("reportlets/a.cpt"));
        assertTrue(ResourceIOUtils.delete("reportlets/a.cpt"));
        assertTrue(!new File(root, "reportlets/a.cpt").exists());
    }

    @Test
    public void fileChangedOnDiskIsNoticedByWatcher() throws Exception {
        ResourceIOUtils.write("reportlets/b.cpt", bytes("old"));
        SyncCacheContext.build();
        assertArrayEquals(bytes("old"), ResourceIOUtils.readBytes("reportlets/b.cpt"));

        Files.write(new File(root, "reportlets/b.cpt").toPath(), bytes("changed behind"));

        assertArrayEquals(bytes("changed behind"), waitForContent("reportlets/b.cpt", "changed behind"));
        assertTrue(SyncCacheContext.getArchitecture().get("reportlets/b.cpt").getDigest().length() > 0);
    }

    @Test
    public void offlineWriteIsReplayed() throws Exception {
        setMode(CacheMode.ACTIVE);
        ResourceModuleContext.apply("OUTAGE", RepositoryApplyPolicy.EXCLUSIVE);
        try {
            SyncCacheContext.build();
            assertEquals("ARCH_OUTAGE_RTO", ResourceModuleContext.getCurrentRepo().getRepoName());

            offline = true;
            // the outage is noticed on the next call that reaches the disk
            ResourceIOUtils.exist("reportlets/c.cpt");
            ResourceIOUtils.write("reportlets/c.cpt", bytes("offline"));
            ResourceIOUtils.createFile("reportlets/d.cpt");
            assertArrayEquals(bytes("offline"), ResourceIOUtils.readBytes("reportlets/c.cpt"));
            assertTrue(!new File(root, "reportlets/c.cpt").exists());

            offline = false;
            long end = System.currentTimeMillis() + 15000;
            while (!new File(root, "reportlets/d.cpt").exists() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("offline", new String(Files.readAllBytes(new File(root, "reportlets/c.cpt").toPath()), StandardCharsets.UTF_8));
            assertTrue(new File(root, "reportlets/d.cpt").isFile());
        } finally {
            offline = false;
            SyncCacheContext.destroy();
            ResourceModuleContext.apply("LOCAL_ENV", RepositoryApplyPolicy.EXCLUSIVE);
            setMode(CacheMode.PASSIVE);
        }
    }

    @Test
    public void manualCheckFindsFilesCreatedAndChanged() throws Exception {
        ResourceIOUtils.write("reportlets/e.cpt", bytes("one"));
        ResourceArchitecture architecture = new ResourceArchitecture(ResourceModuleContext.getCurrentRepo());
        try {
            Files.write(new File(root, "reportlets/f.cpt").toPath(), bytes("new"));
            Files.write(new File(root, "reportlets/e.cpt").toPath(), bytes("one more"));
            String before = digestAfterRefresh(architecture, "reportlets/e.cpt");

            architecture.getMonitor().check();

            assertNotNull(architecture.get("reportlets/f.cpt"));
            Files.write(new File(root, "reportlets/e.cpt").toPath(), bytes("one more time"));
            architecture.getMonitor().check();
            assertTrue(!before.equals(architecture.get("reportlets/e.cpt").getDigest()));
        } finally {
            architecture.destroy();
        }
    }

    @Test
    public void diffComparesDigestsOfBothTrees() throws Exception {
        File other = folder.newFolder("other");
        ResourceIOUtils.write("reportlets/same.cpt", bytes("same"));
        ResourceIOUtils.write("reportlets/differs.cpt", bytes("here"));
        ResourceIOUtils.write("reportlets/only-here.cpt", bytes("here"));
        write(other, "reportlets/same.cpt", "same");
        write(other, "reportlets/differs.cpt", "there");
        write(other, "reportlets/only-there.cpt", "there");
        ResourceArchitecture here = new ResourceArchitecture(new FileSystemRepository("HERE", root.getAbsolutePath()), true);
        ResourceArchitecture there = new ResourceArchitecture(new FileSystemRepository("THERE", other.getAbsolutePath()), true);
        try {
            Map<String, Integer> types = new HashMap<String, Integer>();
            List<DiffElement> diff = here.diff(there);
            for (DiffElement element : diff) {
                types.put(element.getPath(), element.getType());
            }
            assertEquals(Integer.valueOf(DiffElement.NORMAL), types.get("reportlets/same.cpt"));
            assertEquals(Integer.valueOf(DiffElement.UPDATE), types.get("reportlets/differs.cpt"));
            assertEquals(Integer.valueOf(DiffElement.CREATE), types.get("reportlets/only-here.cpt"));
            assertEquals(Integer.valueOf(DiffElement.REMOVE), types.get("reportlets/only-there.cpt"));
        } finally {
            here.destroy();
            there.destroy();
        }
    }

    private static String digestAfterRefresh(ResourceArchitecture architecture, String path) {
        ResourceEntry entry = architecture.get(path);
        entry.refresh(path);
        return entry.getDigest();
    }

    private static byte[] waitForContent(String path, String expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        byte[] data = ResourceIOUtils.readBytes(path);
        while (!expected.equals(new String(data, StandardCharsets.UTF_8)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            data = ResourceIOUtils.readBytes(path);
        }
        return data;
    }

    private static void setMode(final CacheMode mode) {
        Configurations.update(new WorkerAdaptor(ResourceCacheConfig.class) {
            @Override
            public void run() {
                ResourceCacheConfig.getInstance().setMode(mode);
            }
        });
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
