package com.fr.io;

import com.fr.config.dao.DaoContext;
import com.fr.config.entity.ClassHelper;
import com.fr.config.entity.Entity;
import com.fr.config.entity.XmlEntity;
import com.fr.io.base.provider.FactoryLoaderProvider;
import com.fr.io.base.provider.RepositoryInstallerProvider;
import com.fr.io.base.provider.RepositoryManagerProvider;
import com.fr.io.config.ResourceModuleConfig;
import com.fr.io.config.ResourceModuleConfigProvider;
import com.fr.io.context.RepositoryContextProvider;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.factory.FactoryLoader;
import com.fr.io.installer.RepositoryInstaller;
import com.fr.io.lock.LockFactory;
import com.fr.io.lock.ResourceLockFactory;
import com.fr.io.manager.ServiceRepositoryManager;
import com.fr.io.repository.HybridResourceRepository;
import com.fr.io.repository.base.fs.FSRepositoryFactory;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.db.DBContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Installs, switches and attaches file-system repositories through the resource module's context,
 * with the module's settings in a database in a temp folder.
 */
public class ResourceRepositoryManagementTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Properties settings;

    @Before
    public void start() throws Exception {
        settings = new Properties();
        settings.load(DBContext.class.getResourceAsStream("db.properties"));
        settings.setProperty("hibernate.connection.url", settings.getProperty("hibernate.connection.url")
                .replace("${workspace}", folder.getRoot().getAbsolutePath()));
        DBContext.start(settings, Entity.class, XmlEntity.class, ClassHelper.class);
        // as ResourceRepositoryActivator.buildContext and loadDefaultFactories do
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
        ResourceIOUtils.setIsolationMode(false);
    }

    @After
    public void stop() {
        ResourceIOUtils.setIsolationMode(true);
        for (String name : ResourceModuleContext.getInstalledRepos().toArray(new String[0])) {
            ResourceModuleContext.getInstaller().uninstall(name);
        }
        DaoContext.clean();
        DBContext.stop();
    }

    private String root(String name) throws Exception {
        return folder.newFolder(name).getAbsolutePath().replace('\\', '/');
    }

    @Test
    public void switchToAnotherFileSystemRepositoryAndBack() throws Exception {
        String local = root("local"), other = root("other");
        byte[] bytes = "<WorkBook/>".getBytes(StandardCharsets.UTF_8);
        ProfileFactory.create("FileSystem", "LOCAL_ENV", local).install().apply();
        ResourceIOUtils.write("reportlets/a.cpt", bytes);
        assertArrayEquals(bytes, Files.readAllBytes(new File(local, "reportlets/a.cpt").toPath()));

        ProfileFactory.create("FileSystem", "OTHER", other).install();
        ResourceModuleContext.apply("OTHER", RepositoryApplyPolicy.EXCLUSIVE);
        assertEquals("OTHER", ResourceModuleContext.getCurrentRepo().getRepoName());
        assertEquals("OTHER", ResourceModuleConfig.getInstance().getRepositoryName());
        assertEquals(other, ResourceModuleConfig.getInstance().getWorkRoot());
        assertNull(ResourceIOUtils.readBytes("reportlets/a.cpt"));
        ResourceIOUtils.write("reportlets/b.cpt", bytes);
        assertTrue(new File(other, "reportlets/b.cpt").isFile());

        ResourceModuleContext.apply("LOCAL_ENV", RepositoryApplyPolicy.EXCLUSIVE);
        assertEquals("LOCAL_ENV", ResourceModuleContext.getRealCurrentRepo().getRepoName());
        assertArrayEquals(bytes, ResourceIOUtils.readBytes("reportlets/a.cpt"));
        assertFalse(ResourceIOUtils.exist("reportlets/b.cpt"));
        assertEquals(local, ResourceModuleConfig.getInstance().getWorkRoot());
    }

    @Test(expected = com.fr.io.base.exception.RepositoryException.class)
    public void aRepositoryNotInstalledCannotServe() throws Exception {
        ResourceModuleContext.apply("NOT_INSTALLED", RepositoryApplyPolicy.EXCLUSIVE);
    }

    @Test
    public void installAndUninstallAreKeptInTheSettings() throws Exception {
        String other = root("kept");
        ProfileFactory.create("FileSystem", "KEPT", other).install();

        // a fresh start reads the profile back from the database
        DaoContext.clean();
        DBContext.stop();
        DBContext.start(settings, Entity.class, XmlEntity.class, ClassHelper.class);
        RepositoryProfile kept = null;
        for (RepositoryProfile profile : ResourceModuleConfig.getInstance().getProfiles()) {
            if (profile.getRepoName().equals("KEPT")) {
                kept = profile;
            }
        }
        assertEquals("FileSystem", kept.getIdentity());
        assertEquals(other, kept.getWorkRoot());
        assertTrue(kept.suitable());

        ResourceModuleContext.getInstaller().uninstall("KEPT");
        assertFalse(ResourceModuleContext.getInstalledRepos().contains("KEPT"));
        assertEquals(0, ResourceModuleConfig.getInstance().getProfiles().length);
    }

    @Test
    public void anAttachedFellowIsReadUnderItsOwnRoot() throws Exception {
        String local = root("main"), fellow = root("fellow");
        Files.createDirectories(new File(fellow, "reportlets").toPath());
        Files.write(new File(fellow, "reportlets/f.cpt").toPath(), new byte[]{1, 2});
        ProfileFactory.create("FileSystem", "LOCAL_ENV", local).install().apply();
        ProfileFactory.create("FileSystem", "FELLOW", fellow).install();

        ResourceModuleContext.apply("FELLOW", RepositoryApplyPolicy.ADDITIONAL);
        assertTrue(ResourceModuleContext.getCurrentRepo() instanceof HybridResourceRepository);
        assertArrayEquals(new String[]{"FELLOW"}, ResourceModuleConfig.getInstance().getFellows());
        assertTrue(ResourceIOUtils.exist("reportlets/f.cpt"));
        assertTrue(ResourceIOUtils.isDirectory("reportlets"));
        assertArrayEquals(new byte[]{1, 2}, ResourceIOUtils.readBytes("reportlets/f.cpt"));
        // writes go to the main repository
        ResourceIOUtils.write("reportlets/m.cpt", new byte[]{3});
        assertTrue(new File(local, "reportlets/m.cpt").isFile());
        assertFalse(new File(fellow, "reportlets/m.cpt").exists());

        ResourceModuleContext.getManager().discard("FELLOW");
        assertEquals(0, ResourceModuleConfig.getInstance().getFellows().length);
        assertFalse(ResourceIOUtils.exist("reportlets/f.cpt"));
    }
}
