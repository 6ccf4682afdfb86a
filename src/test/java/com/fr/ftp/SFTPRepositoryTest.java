package com.fr.ftp;

import com.fr.module.TestWebApp;
import com.fr.ftp.config.FTPConfig;
import com.fr.ftp.repository.FTPRepositoryFactory;
import com.fr.io.SyncCacheContext;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.module.Module;
import com.fr.ssh.jsch.JSch;
import com.fr.ssh.jsch.KeyPair;
import com.fr.workspace.WorkContext;
import com.fr.workspace.resource.ResourceIOException;
import com.fr.workspace.resource.WorkResource;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SFTP repositories of the server started from server-startup.xml, on an SFTP host on 127.0.0.1
 * that takes a password or a key.
 */
public class SFTPRepositoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File disk;
    private SshServer sftp;
    private String privateKey;
    private PublicKey publicKey;
    private Module root;

    @Before
    public void start() throws Exception {
        disk = folder.newFolder("sftp");
        new File(disk, "ws").mkdirs();
        // A new 2048-bit RSA pair for each test: the private half is written with a passphrase and
        // kept as text for the profile, and the public half is kept for the server's key check.
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        key.writePrivateKey(out, "phrase".getBytes(StandardCharsets.UTF_8));
        privateKey = out.toString("UTF-8");
        publicKey = new ByteArrayBuffer(key.getPublicKeyBlob()).getRawPublicKey();
        // Port 0 lets the server take a free port, which is read back later through getPort.
        sftp = startSftp(0);

        final File webapp = folder.newFolder("webroot");
        root = TestWebApp.start("server-startup.xml", webapp);
    }

    private SshServer startSftp(int port) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        // The host key is generated at start instead of being loaded.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        // A key is accepted only if it equals the public key made in start.
        server.setPublickeyAuthenticator((user, offered, session) -> "user".equals(user) && KeyUtils.compareKeys(publicKey, offered));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Each session sees the temporary folder as its root, so /ws is its ws folder.
        server.setFileSystemFactory(new VirtualFileSystemFactory(disk.toPath()));
        server.start();
        return server;
    }

    @After
    public void stop() throws Exception {
        root.stop();
        // stop(true) stops the server at once instead of waiting for open sessions.
        sftp.stop(true);
    }

    /**
     * Fills in the settings every test shares; the caller adds a password or a key.
     */
    private void fill(FTPConfig config) {
        config.setProtocol("SFTP");
        config.setHost("127.0.0.1");
        config.setPort(sftp.getPort());
        config.setUsername("user");
    }

    @Test
    public void workspaceFilesLiveOnTheSftpHostReachedByKey() throws Exception {
        RepositoryProfile profile = ProfileFactory.create("FTP", "SFTP_REPO", "/ws");
        FTPConfig config = (FTPConfig) profile.getConfig();
        fill(config);
        // The key text and passphrase take the place of a password for login.
        config.setPrivateKey(privateKey);
        config.setPassPhrase("phrase");
        profile.install();
        ResourceModuleContext.apply("SFTP_REPO", RepositoryApplyPolicy.EXCLUSIVE);
        // As with FTP, the current repo is a cache in front of the profile, named
        // ARCH_SFTP_REPO_CACHE.
        assertEquals("ARCH_SFTP_REPO_CACHE", ResourceModuleContext.getCurrentRepo().getRepoName());
        WorkResource resource = WorkContext.getWorkResource();

        resource.write("reportlets/a.cpt", bytes("on sftp"));
        assertArrayEquals(bytes("on sftp"), Files.readAllBytes(new File(disk, "ws/reportlets/a.cpt").toPath()));
        assertArrayEquals(bytes("on sftp"), resource.readFully("reportlets/a.cpt"));
        assertEquals(Arrays.asList("a.cpt"), Arrays.asList(resource.list("reportlets")));
        // The host and the disk may report times up to one second apart.
        assertEquals(new File(disk, "ws/reportlets/a.cpt").lastModified(), resource.lastModified("reportlets/a.cpt"), 1000);
        assertTrue(resource.rename("reportlets/a.cpt", "reportlets/b.cpt"));
        assertTrue(resource.delete("reportlets/b.cpt"));
        assertFalse(new File(disk, "ws/reportlets/b.cpt").exists());
        assertFalse(resource.exist("reportlets/b.cpt"));
    }

    @Test
    public void writesWhileTheHostIsDownAreReplayed() throws Exception {
        RepositoryProfile profile = ProfileFactory.create("FTP", "SFTP_RTO", "/ws");
        fill((FTPConfig) profile.getConfig());
        ((FTPConfig) profile.getConfig()).setPassword("secret");
        profile.install();
        ResourceModuleContext.apply("SFTP_RTO", RepositoryApplyPolicy.EXCLUSIVE);
        // ACTIVE cache mode keeps the writes made while the host is down so they can be replayed.
        SyncCacheContext.setCacheMode(CacheMode.ACTIVE);
        WorkResource resource = WorkContext.getWorkResource();

        // Saved so that the host comes back on the port the profile points to.
        int port = sftp.getPort();
        sftp.stop(true);
        // a write fails until the health check, every 3 s, notices the outage
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try {
                resource.write("reportlets/c.cpt", bytes("offline"));
                break;
            } catch (ResourceIOException e) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(200);
            }
        }
        // The offline write has not reached the disk.
        assertFalse(new File(disk, "ws/reportlets/c.cpt").exists());

        // The restarted host uses the same port and the same folder.
        sftp = startSftp(port);
        end = System.currentTimeMillis() + 20000;
        // the replay makes the file before it writes the bytes
        while (new File(disk, "ws/reportlets/c.cpt").length() < bytes("offline").length && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        // After the wait the whole text must be there, not just an empty file.
        assertArrayEquals(bytes("offline"), Files.readAllBytes(new File(disk, "ws/reportlets/c.cpt").toPath()));
    }

    @Test
    public void passwordsAreChecked() {
        FTPRepositoryFactory factory = (FTPRepositoryFactory) ResourceModuleContext.getFactory("FTP");
        FTPConfig config = new FTPConfig();
        fill(config);
        config.setPassword("secret");
        // verifyConfig succeeds only with the password the host accepts.
        assertTrue(factory.verifyConfig(config));
        config.setPassword("wrong");
        assertFalse(factory.verifyConfig(config));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
