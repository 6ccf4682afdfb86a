/*
 * Starts the module tree from server-startup.xml on a temp webroot and checks the web app name,
 * the workspace type, its path and the version. It then checks that stopping the tree leaves an
 * empty workspace.
 */
package com.fr.startup;

import com.fr.module.TestWebApp;
import com.fr.module.Module;
import com.fr.stable.ProductConstants;
import com.fr.startup.web.ServerWorkspace;
import com.fr.workspace.WorkContext;
import com.fr.workspace.empty.EmptyWorkspace;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts and stops the module tree of server-startup.xml as the servlet container's start does.
 */
public class ServerStartupTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void serverModulesStartAndStop() throws Exception {
        final File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        Module root = TestWebApp.start("server-startup.xml", webapp);
        try {
            // The web app name comes from the folder name webroot.
            assertEquals("webroot", ProductConstants.getWebAppName());
            assertTrue(WorkContext.getCurrent() instanceof ServerWorkspace);
            assertEquals(new File(webapp, "WEB-INF").getPath(), WorkContext.getCurrent().getPath());
            // The version is compared as a fixed string.
            assertEquals("01#7", WorkContext.getVersion());
        } finally {
            // Stopped in finally so a failed check does not leave the modules running.
            root.stop();
        }
        assertTrue(WorkContext.getCurrent() instanceof EmptyWorkspace);
    }
}
