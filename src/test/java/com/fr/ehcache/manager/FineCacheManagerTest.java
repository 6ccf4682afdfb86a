/*
 * Starts the server and builds a cache manager from the default cache manager config. It checks
 * that the manager is named GENERAL_CACHE, has no peer on a standalone node, and stores and
 * returns a value in a cache added to it. The manager is shut down inside the try block, and the
 * finally block stops the server.
 */
package com.fr.ehcache.manager;

import com.fr.module.TestWebApp;
import com.fr.cache.jgroups.DefaultCacheManagerConfig;
import com.fr.module.Module;
import com.fr.third.net.sf.ehcache.Cache;
import com.fr.third.net.sf.ehcache.Element;
import com.fr.third.net.sf.ehcache.config.CacheConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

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
        Module root = TestWebApp.start("server-startup.xml", webapp);
        try {
            FineCacheManager manager = new FineCacheManager(DefaultCacheManagerConfig.getInstance());
            assertEquals("GENERAL_CACHE", manager.getName());
            assertNull(manager.getPeer());
            // The cache holds at most 100 elements in memory, which is far more than the single
            // entry used here.
            manager.addCache(new Cache(new CacheConfiguration("reports", 100)));
            manager.getCache("reports").put(new Element("k", "v"));
            assertEquals("v", manager.getCache("reports").get("k").getObjectValue());
            manager.shutdown();
        } finally {
            root.stop();
        }
    }
}
