/*
 * Drives repository profiles through the resource module of a server started on a temporary web
 * app. Each test gets a new webroot with an empty WEB-INF/reportlets and a freshly started root
 * module, which stop shuts down. A profile is created with ProfileFactory and installed. It is
 * then applied either EXCLUSIVE, which replaces the main repository, or ADDITIONAL, which attaches
 * it as a fellow. ResourceModuleConfig then shows the current repository name, work root, fellows
 * and stored profiles.
 */
package com.fr.io;

import com.fr.module.TestWebApp;
import com.fr.io.base.exception.RepositoryException;
import com.fr.io.config.ResourceModuleConfig;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.HybridResourceRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.module.Module;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Installs, switches and attaches file-system repositories in the server started from
 * server-startup.xml on a web app in a temp folder.
 */
public class ResourceRepositoryManagementTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File webapp;
    private Module root;

    @Before
    public void start() throws Exception {
        webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF/reportlets").mkdirs();
        root = startServer();
    }

    @After
    public void stop() {
        root.stop();
    }

    private Module startServer() {
        return TestWebApp.start("server-startup.xml", webapp);
    }

    private String root(String name) throws Exception {
        // Backslashes become forward slashes so the path compares equal to the work roots in the
        // assertions on any platform.
        return folder.newFolder(name).getAbsolutePath().replace('\\', '/');
    }

    @Test
    public void switchToAnotherFileSystemRepositoryAndBack() throws Exception {
        String local = ResourceModuleConfig.getInstance().getWorkRoot(), other = root("other");
        // Before any switch, the work root is the web app's WEB-INF in forward-slash form.
        assertEquals(new File(webapp, "WEB-INF").getAbsolutePath().replace('\\', '/'), local);
        ResourceIOUtils.write("reportlets/a.cpt", new byte[]{1});

        ProfileFactory.create("FileSystem", "OTHER", other).install();
        ResourceModuleContext.apply("OTHER", RepositoryApplyPolicy.EXCLUSIVE);
        // the cache layers are built again over the new main repository
        assertEquals("ARCH_OTHER_CACHE", ResourceModuleContext.getCurrentRepo().getRepoName());
        assertEquals("OTHER", ResourceModuleConfig.getInstance().getRepositoryName());
        assertEquals(other, ResourceModuleConfig.getInstance().getWorkRoot());
        // a.cpt was written to the local repository, so OTHER does not see it.
        assertNull(ResourceIOUtils.readBytes("reportlets/a.cpt"));
        ResourceIOUtils.write("reportlets/b.cpt", new byte[]{2});
        assertTrue(new File(other, "reportlets/b.cpt").isFile());

        // LOCAL_ENV is the starting repository. Applying it again restores its work root and its
        // files, while b.cpt stays only in OTHER.
        ResourceModuleContext.apply("LOCAL_ENV", RepositoryApplyPolicy.EXCLUSIVE);
        assertEquals("ARCH_LOCAL_ENV_CACHE", ResourceModuleContext.getCurrentRepo().getRepoName());
        assertEquals(local, ResourceModuleConfig.getInstance().getWorkRoot());
        assertArrayEquals(new byte[]{1}, ResourceIOUtils.readBytes("reportlets/a.cpt"));
        assertFalse(ResourceIOUtils.exist("reportlets/b.cpt"));
    }

    @Test
    public void aRepositoryNotInstalledCannotServe() throws Exception {
        try {
            ResourceModuleContext.apply("NOT_INSTALLED", RepositoryApplyPolicy.EXCLUSIVE);
            // Reached only if apply did not throw, which would mean the switch was allowed.
            throw new AssertionError("switched to a repository not installed");
        } catch (RepositoryException e) {
            // After the failed apply, the repository beneath the cache layers is still LOCAL_ENV.
            assertEquals("LOCAL_ENV", ResourceModuleContext.getRealCurrentRepo().getRepoName());
        }
    }

    @Test
    public void installAndUninstallAreKeptInTheSettings() throws Exception {
        String kept = root("kept");
        ProfileFactory.create("FileSystem", "KEPT", kept).install();

        // the next start reads the profile back from the database
        root.stop();
        // root is reassigned so the @After stop shuts down the restarted server, not the stopped
        // one.
        root = startServer();
        RepositoryProfile profile = profile("KEPT");
        assertEquals("FileSystem", profile.getIdentity());
        assertEquals(kept, profile.getWorkRoot());
        assertTrue(ResourceModuleContext.getInstalledRepos().contains("KEPT"));

        ResourceModuleContext.getInstaller().uninstall("KEPT");
        assertFalse(ResourceModuleContext.getInstalledRepos().contains("KEPT"));
        // Uninstalling removes the stored profile as well as the installed name.
        assertNull(profile("KEPT"));
    }

    /**
     * Searches the stored profiles by repository name and returns null when none matches.
     */
    private static RepositoryProfile profile(String name) {
        for (RepositoryProfile profile : ResourceModuleConfig.getInstance().getProfiles()) {
            if (profile.getRepoName().equals(name)) {
                return profile;
            }
        }
        return null;
    }

    @Test
    public void anAttachedFellowIsReadUnderItsOwnRoot() throws Exception {
        String fellow = root("fellow");
        Files.createDirectories(new File(fellow, "reportlets").toPath());
        Files.write(new File(fellow, "reportlets/f.cpt").toPath(), new byte[]{1, 2});
        ProfileFactory.create("FileSystem", "FELLOW", fellow).install();

        ResourceModuleContext.apply("FELLOW", RepositoryApplyPolicy.ADDITIONAL);
        // Attaching a fellow wraps the main repository in a HybridResourceRepository.
        assertTrue(ResourceModuleContext.getCurrentRepo() instanceof HybridResourceRepository);
        assertArrayEquals(new String[]{"FELLOW"}, ResourceModuleConfig.getInstance().getFellows());
        // reportlets exists both in the main web app and in the fellow, and f.cpt below can only
        // come from the fellow.
        assertTrue(ResourceIOUtils.isDirectory("reportlets"));
        assertArrayEquals(new byte[]{1, 2}, ResourceIOUtils.readBytes("reportlets/f.cpt"));
        // writes go to the main repository
        ResourceIOUtils.write("reportlets/m.cpt", new byte[]{3});
        assertTrue(new File(webapp, "WEB-INF/reportlets/m.cpt").isFile());
        assertFalse(new File(fellow, "reportlets/m.cpt").exists());

        // Discarding the fellow detaches it, so its files are no longer visible and the fellows
        // list is empty.
        ResourceModuleContext.getManager().discard("FELLOW");
        assertEquals(0, ResourceModuleConfig.getInstance().getFellows().length);
        assertFalse(ResourceIOUtils.exist("reportlets/f.cpt"));
    }
}
