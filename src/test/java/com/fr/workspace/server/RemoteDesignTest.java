/*
 * Runs the program as a second JVM through RemoteDesignServer and drives it from designer modules
 * started in this JVM. startServer first starts the db modules on the web root only to commit the
 * socket port to the configuration, then stops them. It then launches the server process, waits
 * for its STARTED line and starts the designer tree. stopServer clears the current workspace,
 * stops the designer and closes the server's input so the process exits. Tests connect through
 * info and switch WorkContext to the remote workspace where needed. They check results on the
 * server's files and, through serverValue, directly in its H2 database. All state is static, so
 * every test shares one server.
 */
package com.fr.workspace.server;

import com.fr.base.operator.common.CommonOperator;
import com.fr.config.ConfigContext;
import com.fr.config.EmailServerConfig;
import com.fr.config.RemoteConfigEvent;
import com.fr.config.dao.CommitHelper;
import com.fr.config.dao.DaoContext;
import com.fr.config.dao.DataFetcher;
import com.fr.config.entity.Base;
import com.fr.config.entity.Entity;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.general.CloudCenterConfig;
import com.fr.license.exception.RegistEditionException;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.module.TestWebApp;
import com.fr.stable.SvgProvider;
import com.fr.store.StateServerHosts;
import com.fr.transaction.CollectedResult;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import com.fr.web.WebSocketConfig;
import com.fr.workspace.WorkContext;
import com.fr.workspace.Workspace;
import com.fr.workspace.connect.WorkspaceConnection;
import com.fr.workspace.connect.WorkspaceConnectionInfo;
import com.fr.workspace.empty.EmptyWorkspace;
import com.fr.workspace.engine.channel.http.HttpWorkspaceChannel;
import com.fr.workspace.engine.channel.http.WorkspaceHttpConnector;
import com.fr.workspace.engine.client.FineWorkspaceConnector;
import com.fr.workspace.engine.exception.WorkspaceAuthException;
import com.fr.workspace.engine.exception.WorkspaceConnectionException;
import com.fr.workspace.engine.rpc.WorkspaceProxyPool;
import com.fr.workspace.resource.WorkResource;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A designer connects to the program, started from its modules in Jetty on 127.0.0.1 in a
 * second JVM (its socket server on a free port), and works on the server's workspace through RPC
 * proxies.
 */
public class RemoteDesignTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server's WEB-INF, which tests read and write directly to check what remote calls did.
     */
    private static File webInf;
    private static String url;
    /**
     * Its standard input stays open until stopServer closes it, which is what ends the server
     * process.
     */
    private static Process server;
    /**
     * The designer module tree in this JVM, started only after the server has printed STARTED.
     */
    private static Module designer;

    @BeforeClass
    public static void startServer() throws Exception {
        File webroot = folder.newFolder("webroot");
        webInf = new File(webroot, "WEB-INF");
        webInf.mkdirs();
        int port = StateServerHosts.freePort();
        // One port for Jetty and one for the socket server. socketPort is final so the anonymous
        // worker below can read it.
        final int socketPort = StateServerHosts.freePort();
        // The db modules run on the same web root just long enough to commit the socket port, so
        // the configuration holds it before the server process starts.
        Module alone = TestWebApp.start("com/fr/config/db-modules.xml", webroot);
        Configurations.update(new WorkerAdaptor(WebSocketConfig.class) {
            @Override
            public void run() {
                WebSocketConfig.getInstance().setPort(socketPort);
            }
        });
        // Stopped before the second JVM starts on the same web root.
        alone.stop();
        List<String> command = new ArrayList<String>();
        // The child runs on this JVM's java with the same JVM arguments. It uses the test class
        // path that Surefire provides when set, and this JVM's class path otherwise.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(Arrays.asList("-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                RemoteDesignServer.class.getName(), String.valueOf(port), webroot.getPath()));
        // Error output is merged into standard output, so one reader sees both.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Lines before STARTED are skipped. A null line means the output ended without STARTED,
        // which fails the class setup.
        for (String line = out.readLine(); !"STARTED".equals(line); line = out.readLine()) {
            if (line == null) {
                fail("The server did not start");
            }
        }
        // Keeps draining the child's output after startup so it does not block on a full pipe.
        new Thread(() -> {
            try {
                while (out.readLine() != null) {
                }
            } catch (Exception ignored) {
            }
        }).start();
        url = "http://127.0.0.1:" + port + "/webroot";
        designer = ModuleContext.parseRoot("com/fr/workspace/server/designer-modules.xml");
        designer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Cleared first, so no remote workspace is current when the designer tree stops.
        WorkContext.setCurrent(EmptyWorkspace.getInstance());
        designer.stop();
        // Closing stdin ends the read loop in RemoteDesignServer, which then stops Jetty and
        // exits. waitFor waits for that exit.
        server.getOutputStream().close();
        server.waitFor();
    }

    private static WorkspaceConnectionInfo info(String password) {
        return new WorkspaceConnectionInfo(url, "designer", password, null, null);
    }

    @Test
    public void licenceRefusesTheConnectionTest() throws Exception {
        try {
            // Expected to throw RegistEditionException under the server's licence. If it returns
            // normally, fail() ends the test.
            FineWorkspaceConnector.getInstance().testConnection(info("secret"));
            fail();
        } catch (RegistEditionException expected) {
        }
    }

    @Test(expected = WorkspaceAuthException.class)
    public void emptyPasswordIsNotSignedIn() throws Exception {
        // An empty password must raise WorkspaceAuthException.
        FineWorkspaceConnector.getInstance().connect(info(""));
    }

    @Test
    public void callWithoutASignedInTokenIsRefused() throws Exception {
        // A channel built by hand around a token the server never issued, bypassing connect.
        HttpWorkspaceChannel channel = new HttpWorkspaceChannel(new WorkspaceHttpConnector(url, null, null, 2),
                new WorkspaceConnection("id", "designer", "forged"));
        WorkspaceProxyPool pool = new WorkspaceProxyPool(channel);
        try {
            // Any proxied call goes over HTTP. The server's 401 answer surfaces as a
            // WorkspaceConnectionException that carries the status in its message.
            pool.get(WorkResource.class).exist("a");
            fail();
        } catch (WorkspaceConnectionException expected) {
            assertTrue(expected.getMessage().contains("401"));
        } finally {
            // Closing in finally releases the pool's channel whether or not the call failed.
            pool.close();
        }
    }

    private static File keyStore(String name) throws Exception {
        File file = new File(folder.getRoot(), name + ".p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", name, "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        return file;
    }

    @Test
    public void httpsTrustsTheGivenCertificatesOnly() throws Exception {
        File own = keyStore("own");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(own)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // The TLS context serves the own certificate, and the server side needs no trust managers.
        ssl.init(managers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path answers 200 with a JSON body whose data field is "ok".
        https.createContext("/", exchange -> {
            byte[] body = "{\"data\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        String host = "https://127.0.0.1:" + https.getAddress().getPort();
        // Given the store that holds the server's own certificate, so the handshake succeeds.
        WorkspaceHttpConnector trusting = new WorkspaceHttpConnector(host, own.getPath(), "secret", 2);
        WorkspaceHttpConnector other = new WorkspaceHttpConnector(host, keyStore("other").getPath(), "secret", 2);
        try {
            assertEquals("ok", trusting.get("/version").getString("data"));
            // a self-signed certificate that is not in the given store
            other.get("/version");
            // Reached only if the connector accepted the certificate it was not given.
            fail();
        } catch (WorkspaceConnectionException expected) {
        } finally {
            trusting.close();
            other.close();
            // stop(0) shuts the server down without waiting for open exchanges.
            https.stop(0);
        }
    }

    @Test
    public void remoteWorkspaceWorksOnTheServersFilesAndConfiguration() throws Exception {
        Workspace workspace = FineWorkspaceConnector.getInstance().connect(info("secret"));
        // With the remote workspace current, the file calls and the config lookups below go to the
        // server.
        WorkContext.setCurrent(workspace);
        try {
            byte[] text = "remote text".getBytes(StandardCharsets.UTF_8);
            WorkContext.getWorkResource().write("remote/a.txt", text);
            // The file lands under the server's WEB-INF and is read here straight from disk.
            assertArrayEquals(text, Files.readAllBytes(new File(webInf, "remote/a.txt").toPath()));
            try (InputStream in = WorkContext.getWorkResource().openStream("remote/a.txt")) {
                assertArrayEquals(text, in.readAllBytes());
            }

            assertTrue(ConfigContext.getConfigInstance(CloudCenterConfig.class).isOnline());
            Configurations.update(new WorkerAdaptor(CloudCenterConfig.class) {
                @Override
                public void run() {
                    ConfigContext.getConfigInstance(CloudCenterConfig.class).setOnline(false);
                }
            });
            // serverValue reads the stored row directly, so this shows the change reached the
            // server's database, not just a local copy.
            assertEquals("false", serverValue("CloudCenterConfig.online"));
            // Dropping the local table cache makes the next read fetch from the server, which must
            // now report offline.
            DaoContext.clean();
            assertFalse(ConfigContext.getConfigInstance(CloudCenterConfig.class).isOnline());
        } finally {
            // Cleaned again in finally, so no cached remote tables outlive this workspace.
            DaoContext.clean();
            WorkContext.setCurrent(EmptyWorkspace.getInstance());
            workspace.close();
        }
    }

    private static String serverValue(String id) throws Exception {
        // AUTO_SERVER=TRUE lets this JVM open the embedded H2 file while the server process also
        // has it open. The method returns null when no row has the id.
        try (Connection connection = DriverManager.getConnection(
                "jdbc:h2:" + webInf.getPath() + "/embed/finedb;AUTO_SERVER=TRUE", "sa", "");
             PreparedStatement statement = connection.prepareStatement("select conf_value from fine_conf_entity where id = ?")) {
            statement.setString(1, id);
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getString(1) : null;
        }
    }

    /**
     * What a second designer's transaction sends when it changes the mail host: its copy of the
     * table, fetched from the server, with the host replaced.
     */
    private static void commitHost(Workspace designer, String host) {
        // Keeps every fetched row except the mail host and then appends a new mail host row, so
        // the commit carries the whole table with one value replaced.
        List<Entity> rows = new ArrayList<Entity>();
        for (Entity row : designer.get(DataFetcher.class).<Entity>getConfig(Entity.class, "EmailServerConfig")) {
            if (!row.getId().equals("EmailServerConfig.mailHost")) {
                rows.add(row);
            }
        }
        rows.add(new Entity("EmailServerConfig.mailHost", host));
        // The commit names EmailServerConfig as the changed class. The raw Class cast lets the
        // singleton set fit the bounded wildcard type.
        designer.get(CommitHelper.class).commit(Collections.<CollectedResult>singletonList(new CollectedResult<Entity>(
                Entity.class, rows, Collections.<Class<? extends Base>>singleton((Class) EmailServerConfig.class))));
    }

    /**
     * Waits for the commit's event on each of the two designers' sockets.
     */
    private static void awaitMailEdits(BlockingQueue<String> edits) throws InterruptedException {
        for (int i = 0; i < 2; i++) {
            // Each event must arrive within 20 seconds and name EmailServerConfig. A poll that
            // times out returns null and fails the assertion.
            assertEquals("EmailServerConfig", edits.poll(20, TimeUnit.SECONDS));
        }
    }

    /**
     * Two designers, a (the current workspace) and b, with the events that their sockets fire in
     * this JVM after a's table cache has heard them.
     */
    private interface TwoDesigners {
        void run(Workspace b, BlockingQueue<String> edits) throws Exception;
    }

    private static void withTwoDesigners(TwoDesigners test) throws Exception {
        Workspace a = FineWorkspaceConnector.getInstance().connect(info("secret"));
        // Two separate connections to the same server as the same user.
        Workspace b = FineWorkspaceConnector.getInstance().connect(info("secret"));
        BlockingQueue<String> edits = new LinkedBlockingQueue<String>();
        Listener<String> listener = new Listener<String>() {
            @Override
            public void on(Event event, String table) {
                // Only the table name is queued, and the queue is unbounded, so no event is
                // dropped.
                edits.offer(table);
            }
        };
        WorkContext.setCurrent(a);
        // the table cache listens first
        DaoContext.getEntityDao();
        EventDispatcher.listen(RemoteConfigEvent.EDIT, listener);
        try {
            test.run(b, edits);
        } finally {
            // The listener is removed first, so edits made in later tests do not reach this queue.
            EventDispatcher.stopListen(listener);
            DaoContext.clean();
            WorkContext.setCurrent(EmptyWorkspace.getInstance());
            a.close();
            b.close();
        }
    }

    @Test
    public void anotherDesignersCommitDropsTheCachedTable() throws Exception {
        withTwoDesigners((b, edits) -> {
            Configurations.update(new WorkerAdaptor(EmailServerConfig.class) {
                @Override
                public void run() {
                    // a changes the host in its own transaction, and both sockets then report the
                    // edit.
                    EmailServerConfig.getInstance().setMailHost("a.host");
                }
            });
            awaitMailEdits(edits);
            assertEquals("a.host", EmailServerConfig.getInstance().getMailHost());

            // b commits a full copy of the table with b.host while a's cache still holds a.host.
            commitHost(b, "b.host");
            awaitMailEdits(edits);
            // Runs only after a's cache has heard b's edit, so a's port change starts from b's
            // host and does not write a.host back.
            Configurations.update(new WorkerAdaptor(EmailServerConfig.class) {
                @Override
                public void run() {
                    EmailServerConfig.getInstance().setPort("2525");
                }
            });
            awaitMailEdits(edits);
            assertEquals("b.host", serverValue("EmailServerConfig.mailHost"));
            assertEquals("2525", serverValue("EmailServerConfig.port"));
        });
    }

    @Test
    public void tableEditedWhileAnotherDesignerCommitsIsRefused() throws Exception {
        withTwoDesigners((b, edits) -> {
            // Reading first gives a a cached copy of the table before its transaction starts.
            EmailServerConfig.getInstance().getMailHost();
            try {
                Configurations.update(new WorkerAdaptor(EmailServerConfig.class) {
                    @Override
                    public void run() {
                        EmailServerConfig.getInstance().setPort("465");
                        // Inside a's transaction, after a has changed the port, b commits and both
                        // events are awaited, so the table changes under a before a commits.
                        commitHost(b, "c.host");
                        try {
                            awaitMailEdits(edits);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                fail();
            } catch (IllegalStateException expected) {
                // a's commit is refused with an IllegalStateException whose message says the table
                // was already edited.
                assertTrue(expected.getMessage().contains("already edited"));
            }
            // b's host is stored, and a's port change never reached the database.
            assertEquals("c.host", serverValue("EmailServerConfig.mailHost"));
            assertNotEquals("465", serverValue("EmailServerConfig.port"));
        });
    }

    @Test
    public void reuseFilesAreInstalledAndRemovedInTheShareDirectoryOnly() throws Exception {
        Workspace workspace = FineWorkspaceConnector.getInstance().connect(info("secret"));
        try {
            CommonOperator operator = workspace.get(CommonOperator.class);
            File reu = folder.newFile("chart.reu");
            Files.write(reu.toPath(), "reuse".getBytes(StandardCharsets.UTF_8));
            // The local file is uploaded to the server, where it lands in the share directory
            // checked below.
            assertTrue(operator.installREUFile(reu));
            String share = operator.getSharePath();
            // loadREUFile lists paths under the share path, and that path lies under the server's
            // WEB-INF.
            assertArrayEquals(new String[]{share + "/chart.reu"}, operator.loadREUFile());
            assertTrue(new File(webInf, share + "/chart.reu").exists());

            File outside = new File(webInf, "keep.reu");
            Files.write(outside.toPath(), new byte[]{1});
            // A name that climbs out of the share directory is refused, and the file outside stays
            // in place.
            assertFalse(operator.removeREUFilesByName("../../keep.reu"));
            assertTrue(outside.exists());

            assertTrue(operator.removeREUFilesByName("chart.reu"));
            assertFalse(new File(webInf, share + "/chart.reu").exists());
        } finally {
            workspace.close();
        }
    }

    /**
     * An SVG picture sent to the server.
     */
    private static class Svg implements SvgProvider, Serializable {

        /**
         * Built in the constructor as a document holding a single empty svg element.
         */
        private final Document document;

        Svg() throws Exception {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(document.createElement("svg"));
        }

        @Override
        public String getFilePath() {
            // Target path on the server, taken relative to WEB-INF as the check below reads it.
            return "assets/icons/a.svg";
        }

        @Override
        public Object getSvgDocument() {
            return document;
        }
    }

    @Test
    public void designerOperationsRunOnTheServer() throws Exception {
        Workspace workspace = FineWorkspaceConnector.getInstance().connect(info("secret"));
        try {
            CommonOperator operator = workspace.get(CommonOperator.class);
            assertTrue(operator.compile("class Ok {}").isCompileSuccess());
            assertFalse(operator.compile("class Bad { int x = ; }").isCompileSuccess());
            assertEquals(0, operator.getPluginStatus().getList().size());
            // The web root reported by the server is the parent of WEB-INF.
            assertEquals(webInf.getParent(), operator.getWebRootPath());

            assertTrue(operator.writeSvgFile(new Svg()));
            // The written file holds the serialized document, where the empty element appears as
            // <svg/>.
            assertTrue(new String(Files.readAllBytes(new File(webInf, "assets/icons/a.svg").toPath()), StandardCharsets.UTF_8).contains("<svg/>"));
            assertArrayEquals(new String[]{"a.svg"}, operator.readPathSvgFiles("icons"));
            // A path that climbs above the web root yields no names.
            assertArrayEquals(new String[0], operator.readPathSvgFiles("../.."));
        } finally {
            workspace.close();
        }
    }
}
