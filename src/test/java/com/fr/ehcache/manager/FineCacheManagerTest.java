package com.fr.ehcache.manager;

import com.fr.cache.jgroups.DefaultCacheManagerConfig;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.third.net.sf.ehcache.Cache;
import com.fr.third.net.sf.ehcache.Element;
import com.fr.third.net.sf.ehcache.config.CacheConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.servlet.ServletContext;
import java.io.File;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The general cache manager of a standalone node of the started program.
 */
public class FineCacheManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void generalCacheStandalone() throws Exception {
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
            FineCacheManager manager = new FineCacheManager(DefaultCacheManagerConfig.getInstance());
            assertEquals("GENERAL_CACHE", manager.getName());
            assertNull(manager.getPeer());
            manager.addCache(new Cache(new CacheConfiguration("reports", 100)));
            manager.getCache("reports").put(new Element("k", "v"));
            assertEquals("v", manager.getCache("reports").get("k").getObjectValue());
            manager.shutdown();
        } finally {
            root.stop();
        }
    }
}
