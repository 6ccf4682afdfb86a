/*
 * Builds ServerWorkspace from proxy servlet contexts that each answer only one method. It covers a
 * packed war with and without warpath.xml and an unpacked web app, and checks the deploy kind and
 * the working path chosen.
 */
package com.fr.startup.web;

import com.fr.stable.ProductConstants;
import com.fr.workspace.WorkContext;
import com.fr.workspace.engine.FineWorkspaceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ServerWorkspaceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setFactory() {
        // Each test runs with the workspace factory set, and the factory is cleared afterwards so
        // no other test sees it.
        WorkContext.setFactory(FineWorkspaceFactory.getInstance());
    }

    @After
    public void clearFactory() {
        WorkContext.setFactory(null);
    }

    /**
     * A container serving the web application from a packed war: resources can be read, but
     * there is no real path.
     */
    private ServletContext packedWar(File warRoot) {
        // getRealPath and every method other than getResourceAsStream return null, as for a war
        // that is not unpacked.
        return (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{ServletContext.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getResourceAsStream")) {
                        // The requested resource path is resolved under warRoot, and a missing
                        // file gives null, as a servlet container does.
                        File file = new File(warRoot, (String) args[0]);
                        return file.isFile() ? new FileInputStream(file) : null;
                    }
                    return null;
                });
    }

    @Test
    public void warDeployWorksInTheDirectoryNamedByWarpath() throws Exception {
        File warRoot = folder.newFolder("war");
        File warpath = new File(warRoot, "WEB-INF/resources/warpath.xml");
        warpath.getParentFile().mkdirs();
        // The file names the directory reportserver followed by a newline, which the checked path
        // shows is not kept.
        Files.write(warpath.toPath(), "reportserver\n".getBytes(StandardCharsets.UTF_8));

        ServerWorkspace workspace = ServerWorkspace.build(packedWar(warRoot));

        assertTrue(workspace.isWarDeploy());
        // The war workspace lives under the env home, in the named directory.
        assertTrue(workspace.getPath().startsWith(ProductConstants.getEnvHome()));
        assertTrue(workspace.getPath().endsWith("/reportserver"));
    }

    @Test
    public void warDeployWithoutWarpathWorksInWebroot() throws Exception {
        // With no warpath.xml, the directory falls back to webroot.
        ServerWorkspace workspace = ServerWorkspace.build(packedWar(folder.newFolder("war")));

        assertTrue(workspace.isWarDeploy());
        assertTrue(workspace.getPath().endsWith("/webroot"));
    }

    @Test
    public void unpackedWebApplicationWorksInWebInf() throws Exception {
        File webInf = folder.newFolder("webapp", "WEB-INF");
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletContext.class},
                (proxy, method, args) -> method.getName().equals("getRealPath") ? webInf.getPath() : null);

        ServerWorkspace workspace = ServerWorkspace.build(context);

        assertFalse(workspace.isWarDeploy());
        assertEquals(webInf.getPath(), workspace.getPath());
        // A second build from the same context is equal to the first.
        assertEquals(ServerWorkspace.build(context), workspace);
    }
}
