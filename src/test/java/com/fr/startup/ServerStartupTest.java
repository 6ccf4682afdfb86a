package com.fr.startup;

import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.stable.ProductConstants;
import com.fr.startup.web.ServerWorkspace;
import com.fr.workspace.WorkContext;
import com.fr.workspace.empty.EmptyWorkspace;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.File;
import java.lang.reflect.Proxy;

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
        ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getContextPath")) {
                        return "/webroot";
                    }
                    return method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null;
                });
        Module root = ModuleContext.parseRoot("server-startup.xml");
        root.setSingleton(ServletContext.class, context);
        root.start();
        try {
            assertEquals("webroot", ProductConstants.getWebAppName());
            assertTrue(WorkContext.getCurrent() instanceof ServerWorkspace);
            assertEquals(new File(webapp, "WEB-INF").getPath(), WorkContext.getCurrent().getPath());
            assertEquals("01#7", WorkContext.getVersion());
        } finally {
            root.stop();
        }
        assertTrue(WorkContext.getCurrent() instanceof EmptyWorkspace);
    }
}
