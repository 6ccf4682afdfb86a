/*
 * Each test starts the workspace modules from an XML module tree and stops them afterwards. The
 * tree is given a ServletContext proxy whose getRealPath maps into the temp folder, so every test
 * sees freshly published pools and a server workspace rooted at the temp WEB-INF. The tests read
 * that published state through WorkContext and FineObjectPool, work on files through the
 * WorkResource the workspace offers, and round-trip a stream through SerializerHelper.
 * ExtraServiceActivator, declared in the module tree, adds a server-side Runnable service that the
 * pool checks look for.
 */
package com.fr.workspace.engine;

import com.fr.base.io.FileAssistUtilsOperator;
import com.fr.module.Activator;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.module.extension.Prepare;
import com.fr.serialization.SerializerHelper;
import com.fr.serialization.SerializerSummaryAdaptor;
import com.fr.startup.web.ServerWorkspace;
import com.fr.workspace.WorkContext;
import com.fr.workspace.Workspace;
import com.fr.workspace.base.WorkspaceKey;
import com.fr.workspace.empty.EmptyWorkspace;
import com.fr.workspace.engine.base.FineObjectPool;
import com.fr.workspace.engine.client.heartbeart.WorkspaceHeartbeat;
import com.fr.workspace.engine.resource.FineWorkResource;
import com.fr.workspace.pool.WorkRPCRegister;
import com.fr.workspace.pool.WorkRPCType;
import com.fr.workspace.resource.WorkResource;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Starts the workspace modules of the server on an unpacked web application in a temp folder.
 */
public class WorkspaceStartTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The path the server workspace must report, since getRealPath maps "/WEB-INF" to this folder.
     */
    private File webInf;
    /**
     * Started in start and stopped in stop. stopPutsBackTheEmptyWorkspace stops it itself and
     * starts it again, so that stop still finds a running tree.
     */
    private Module root;

    /**
     * Offers one more service, as any module may.
     */
    public static class ExtraServiceActivator extends Activator implements Prepare {

        @Override
        public void prepare() {
            // Wraps a no-op Runnable as a Server-type RPC service, so it ends up in the server
            // pool but not in the local one, as the first test checks.
            addMutable(WorkspaceKey.RPC, WorkRPCRegister.wrap(WorkRPCType.Server, Runnable.class, (Runnable) () -> {
            }));
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }
    }

    @Before
    public void start() throws Exception {
        // newFolder with two names creates webapp/WEB-INF in one call.
        webInf = folder.newFolder("webapp", "WEB-INF");
        // Only getRealPath gets a real answer: "/WEB-INF" becomes <temp>/webapp/WEB-INF. Every
        // other method of the proxy returns null.
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) ->
                        method.getName().equals("getRealPath") ? new File(folder.getRoot(), "webapp" + args[0]).getPath() : null);
        root = ModuleContext.parseRoot("com/fr/workspace/engine/workspace-modules.xml");
        // The context is registered as a singleton before start, so it is in place while the
        // modules start.
        root.setSingleton(ServletContext.class, context);
        root.start();
    }

    @After
    public void stop() {
        root.stop();
    }

    @Test
    public void startPublishesVersionPoolsAndServerWorkspace() {
        // three own services and the extra module's one
        assertEquals("01#4", WorkContext.getVersion());

        FineObjectPool pool = FineObjectPool.getInstance();
        // The file resource is published in the local pool only, while the heartbeat and the file
        // operator are the same objects in both pools.
        assertSame(FineWorkResource.getInstance(), pool.getLocalPool().get(WorkResource.class));
        assertFalse(pool.getServerPool().containsKey(WorkResource.class));
        assertSame(pool.getLocalPool().get(WorkspaceHeartbeat.class), pool.getServerPool().get(WorkspaceHeartbeat.class));
        assertSame(pool.getLocalPool().get(FileAssistUtilsOperator.class), pool.getServerPool().get(FileAssistUtilsOperator.class));
        assertTrue(pool.getServerPool().containsKey(Runnable.class));
        assertFalse(pool.getLocalPool().containsKey(Runnable.class));

        Workspace current = WorkContext.getCurrent();
        assertTrue(current instanceof ServerWorkspace);
        // The workspace path equals the getRealPath answer for WEB-INF.
        assertEquals(webInf.getPath(), current.getPath());
        assertFalse(current.isWarDeploy());
        assertFalse(current.isCluster());
        assertSame(FineWorkResource.getInstance(), current.get(WorkResource.class));
    }

    @Test
    public void stopPutsBackTheEmptyWorkspace() {
        // Stops inside the test to look at the state the stop leaves behind.
        root.stop();

        assertSame(EmptyWorkspace.getInstance(), WorkContext.getCurrent());
        assertEquals("", WorkContext.getVersion());
        assertNull(WorkContext.getWorkResource());
        assertNull(WorkContext.getFactory());
        assertTrue(FineObjectPool.getInstance().getLocalPool().isEmpty());
        assertTrue(FineObjectPool.getInstance().getServerPool().isEmpty());
        // Restarts so that the @After stop call still has a running tree to stop.
        root.start();
    }

    @Test
    public void streamsTravelAsTheirBytes() throws Exception {
        byte[] bytes = "a template".getBytes(StandardCharsets.UTF_8);
        // The stream is read into the serialized bytes, and deserializing gives back a stream over
        // the same bytes.
        byte[] sent = SerializerHelper.serialize(new ByteArrayInputStream(bytes), SerializerSummaryAdaptor.get());

        InputStream received = SerializerHelper.deserialize(sent, SerializerSummaryAdaptor.<InputStream>get());
        assertArrayEquals(bytes, received.readAllBytes());
    }

    @Test
    public void workResourceWritesReadsListsRenamesAndDeletesInTheWorkspace() throws Exception {
        WorkResource resource = WorkContext.getWorkResource();
        byte[] bytes = "<WorkBook/>".getBytes(StandardCharsets.UTF_8);

        // The write creates the missing reportlets/sales folders under WEB-INF, as the disk read
        // and isDirectory check below show.
        resource.write("reportlets/sales/a.cpt", bytes);
        File onDisk = new File(webInf, "reportlets/sales/a.cpt");
        assertArrayEquals(bytes, Files.readAllBytes(onDisk.toPath()));
        assertArrayEquals(bytes, resource.readFully("reportlets/sales/a.cpt"));
        try (InputStream in = resource.openStream("reportlets/sales/a.cpt")) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals(bytes.length, resource.length("reportlets/sales/a.cpt"));
        // lastModified matches the timestamp of the file on disk.
        assertEquals(onDisk.lastModified(), resource.lastModified("reportlets/sales/a.cpt"));
        assertTrue(resource.isDirectory("reportlets/sales"));

        assertTrue(resource.createFile("reportlets/sales/b.frm"));
        // A second createFile on an existing file returns false.
        assertFalse(resource.createFile("reportlets/sales/b.frm"));
        assertTrue(resource.createDirectory("reportlets/sales/old"));
        String[] all = resource.list("reportlets/sales");
        // list does not promise an order, so the names are sorted before they are compared.
        Arrays.sort(all);
        assertArrayEquals(new String[]{"a.cpt", "b.frm", "old"}, all);
        // The filter is given bare names, so only a.cpt ends with .cpt.
        assertArrayEquals(new String[]{"a.cpt"}, resource.list("reportlets/sales", name -> name.endsWith(".cpt")));

        // Renaming into a folder that did not exist succeeds, so the rename also creates
        // reportlets/archive.
        assertTrue(resource.rename("reportlets/sales/a.cpt", "reportlets/archive/a.cpt"));
        assertFalse(resource.exist("reportlets/sales/a.cpt"));
        assertArrayEquals(bytes, resource.readFully("reportlets/archive/a.cpt"));

        // Deleting a folder removes it together with its contents, while the moved file in archive
        // stays.
        assertTrue(resource.delete("reportlets/sales"));
        assertFalse(new File(webInf, "reportlets/sales").exists());
        assertTrue(resource.exist("reportlets/archive/a.cpt"));
    }

    @Test
    public void missingFilesReadAsNothing() {
        WorkResource resource = WorkContext.getWorkResource();

        // A missing file reads as null rather than raising an exception.
        assertNull(resource.readFully("config/cluster.properties"));
        assertNull(resource.openStream("config/cluster.properties"));
        assertEquals(0, resource.list("config").length);
        // Deleting a missing file still reports true, while renaming one reports false.
        assertTrue(resource.delete("config/cluster.properties"));
        assertFalse(resource.rename("config/cluster.properties", "config/old.properties"));
        // None of the calls above created the config folder.
        assertFalse(resource.exist("config"));
    }
}
