package com.fr.ftp;

import com.fr.module.TestWebApp;
import com.fr.ftp.config.FTPConfig;
import com.fr.ftp.repository.FTPRepositoryFactory;
import com.fr.io.SyncCacheContext;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.config.ResourceModuleConfig;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;
import com.fr.module.Module;
import com.fr.store.StateServerHosts;
import com.fr.workspace.WorkContext;
import com.fr.workspace.resource.ResourceIOException;
import com.fr.workspace.resource.WorkResource;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * FTP repositories of the server started from server-startup.xml, on an FTP host on 127.0.0.1.
 */
public class FTPRepositoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File disk;
    private int port;
    private FtpServer ftp;
    private Module root;

    @Before
    public void start() throws Exception {
        disk = folder.newFolder("ftp");
        new File(disk, "ws").mkdirs();
        // Chosen once so that the FTP host can come back on the same port the repository was set
        // up with.
        port = StateServerHosts.freePort();
        ftp = startFtp();
        final File webapp = folder.newFolder("webroot");
        root = TestWebApp.start("server-startup.xml", webapp);
    }

    @After
    public void stop() {
        root.stop();
        ftp.stop();
    }

    /**
     * Builds and starts a host on the saved port whose single user logs in with a clear-text
     * password and may write under the temporary folder; it is also called to bring the host back
     * with the same files after a stop.
     */
    private FtpServer startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager manager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("secret");
        user.setHomeDirectory(disk.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        manager.save(user);
        factory.setUserManager(manager);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /**
     * Settings for the local host and user with the given password; only the password the host
     * accepts lets verifyConfig succeed.
     */
    private FTPConfig config(String password) {
        FTPConfig config = new FTPConfig();
        config.setHost("127.0.0.1");
        config.setPort(port);
        config.setUsername("user");
        config.setPassword(password);
        return config;
    }

    private void install(String name) throws Exception {
        // The profile root /ws is the ws folder made under the user's home.
        RepositoryProfile profile = ProfileFactory.create("FTP", name, "/ws");
        profile.setConfig(config("secret"));
        profile.install();
        // Applying with EXCLUSIVE makes this repository the current one, as the repo name checks
        // below show.
        ResourceModuleContext.apply(name, RepositoryApplyPolicy.EXCLUSIVE);
    }

    @Test
    public void workspaceFilesLiveOnTheFtpHost() throws Exception {
        install("FTP_REPO");
        // The current repo is a cache in front of the profile and is named from it as
        // ARCH_FTP_REPO_CACHE.
        assertEquals("ARCH_FTP_REPO_CACHE", ResourceModuleContext.getCurrentRepo().getRepoName());
        WorkResource resource = WorkContext.getWorkResource();

        resource.write("reportlets/a.cpt", bytes("on ftp"));
        // Reading straight from disk shows that the write reached the host and not just the cache.
        assertEquals("on ftp", read("ws/reportlets/a.cpt"));
        assertArrayEquals(bytes("on ftp"), resource.readFully("reportlets/a.cpt"));
        assertEquals(Arrays.asList("a.cpt"), Arrays.asList(resource.list("reportlets")));
        assertTrue(resource.isDirectory("reportlets"));
        // 6 is the UTF-8 byte length of the text on ftp.
        assertEquals(6, resource.length("reportlets/a.cpt"));
        // The host and the disk may report times up to one second apart.
        assertEquals(new File(disk, "ws/reportlets/a.cpt").lastModified(), resource.lastModified("reportlets/a.cpt"), 1000);

        assertTrue(resource.rename("reportlets/a.cpt", "reportlets/b.cpt"));
        assertFalse(new File(disk, "ws/reportlets/a.cpt").exists());
        assertEquals("on ftp", read("ws/reportlets/b.cpt"));
        assertTrue(resource.delete("reportlets/b.cpt"));
        assertFalse(new File(disk, "ws/reportlets/b.cpt").exists());
        assertFalse(resource.exist("reportlets/b.cpt"));
    }

    @Test
    public void aReinstallKeepsTheNewSettings() throws Exception {
        install("FTP_REPO");
        // Creating and installing a profile of the same name again replaces the stored settings;
        // the loop reads back the stored profile's config to prove it.
        RepositoryProfile again = ProfileFactory.create("FTP", "FTP_REPO", "/ws");
        FTPConfig config = (FTPConfig) again.getConfig();
        config.setPassive(false);
        config.setSoTimeout(1234);
        config.setDataTimeout(4321);
        again.install();
        for (RepositoryProfile profile : ResourceModuleConfig.getInstance().getProfiles()) {
            if (profile.getRepoName().equals("FTP_REPO")) {
                config = (FTPConfig) profile.getConfig();
            }
        }
        assertFalse(config.isPassive());
        assertEquals(1234, config.getSoTimeout());
        assertEquals(4321, config.getDataTimeout());
    }

    @Test
    public void settingsAreChecked() throws Exception {
        // verifyConfig returns true only for settings that reach the host and log in: a wrong
        // password and a new free port with no listener both give false.
        FTPRepositoryFactory factory = (FTPRepositoryFactory) ResourceModuleContext.getFactory("FTP");
        assertTrue(factory.verifyConfig(config("secret")));
        assertFalse(factory.verifyConfig(config("wrong")));
        FTPConfig closed = config("secret");
        closed.setPort(StateServerHosts.freePort());
        assertFalse(factory.verifyConfig(closed));
    }

    @Test
    public void refusalsOfTheHostAreNoSuccess() throws Exception {
        // produce makes a repository straight from the settings, outside the installed profiles,
        // so the test shuts it down itself.
        ResourceRepository repository = ((FTPRepositoryFactory) ResourceModuleContext.getFactory("FTP")).produce("FTP_PLAIN", "/ws", config("secret"));
        try {
            // A missing file reads as null, while renaming a missing file and appending into a
            // missing folder both raise ResourceIOException.
            assertNull(repository.read("/ws/none.cpt"));
            try {
                repository.rename("/ws/none.cpt", "/ws/other.cpt");
                fail();
            } catch (ResourceIOException expected) {
            }
            try {
                repository.appendWrite("/ws/no/dir.cpt", bytes("lost"));
                fail();
            } catch (ResourceIOException expected) {
            }
        } finally {
            repository.shutDown();
        }
    }

    @Test
    public void writesWhileTheHostIsDownAreReplayed() throws Exception {
        install("FTP_RTO");
        // ACTIVE cache mode makes the current repo the RTO one, named ARCH_FTP_RTO_RTO, which
        // keeps the writes made while the host is down.
        SyncCacheContext.setCacheMode(CacheMode.ACTIVE);
        assertEquals("ARCH_FTP_RTO_RTO", ResourceModuleContext.getCurrentRepo().getRepoName());
        WorkResource resource = WorkContext.getWorkResource();
        // Written while the host is up, so it must still be on disk after the replay.
        resource.write("reportlets/before.cpt", bytes("before"));

        ftp.stop();
        // a write fails until the health check, every 3 s, notices the outage
        long end = System.currentTimeMillis() + 15000;
        // Retries every 200 ms and fails the test if writes still fail after 15 seconds.
        while (true) {
            try {
                resource.write("reportlets/c.cpt", bytes("offline"));
                break;
            } catch (ResourceIOException e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        // Creating a file also succeeds while the host is down.
        assertTrue(resource.createFile("reportlets/d.cpt"));
        // The offline write can be read back but has not reached the host's disk.
        assertArrayEquals(bytes("offline"), resource.readFully("reportlets/c.cpt"));
        assertFalse(new File(disk, "ws/reportlets/c.cpt").exists());

        // The host comes back on the same port and folder.
        ftp = startFtp();
        end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for d.cpt to appear, taken as the sign that the replay ran; c.cpt
        // is expected to be there by then.
        while (!new File(disk, "ws/reportlets/d.cpt").exists() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("offline", read("ws/reportlets/c.cpt"));
        assertTrue(new File(disk, "ws/reportlets/d.cpt").isFile());
        // The replay leaves the file written earlier unchanged.
        assertEquals("before", read("ws/reportlets/before.cpt"));
    }

    /**
     * Reads a file on the host's disk, relative to the user's home, as UTF-8.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(disk, path).toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
