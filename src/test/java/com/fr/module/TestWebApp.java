package com.fr.module;

import javax.servlet.ServletContext;
import java.io.File;
import java.lang.reflect.Proxy;

/**
 * The servlet context of a web app /webroot whose folder is the given one, as the tests hand it to
 * the program's modules, and the modules of a module tree started in it.
 */
public class TestWebApp {

    private static ServletContext context(final File webapp) {
        return (ServletContext) Proxy.newProxyInstance(TestWebApp.class.getClassLoader(),
                new Class[]{ServletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getContextPath")) {
                        return "/webroot";
                    }
                    return method.getName().equals("getRealPath") ? new File(webapp, (String) args[0]).getPath() : null;
                });
    }

    /**
     * Parses the module tree of the resource and starts it in the web app; its root.
     */
    public static Module start(String xml, File webapp) {
        Module root = ModuleContext.parseRoot(xml);
        root.setSingleton(ServletContext.class, context(webapp));
        root.start();
        return root;
    }
}
