/*
 * Runs the configuration store on a fresh web app that is started in a temporary folder before
 * each test and stopped after it, so each test gets its own workspace. Changes go through
 * Configurations.update with a worker that lists the configuration classes it touches. The tests
 * check that commits survive a restart, that repeated reads are served from the entity cache
 * region, and that listeners hear a commit. They also check that a throwing worker or a remote
 * edit during the worker leaves the old value in place. Two nested configurations test how
 * ConfigContext builds an instance: it builds again after a failed initialize, and a second thread
 * waits for an initialize that is still running.
 */
package com.fr.config;

import com.fr.module.TestWebApp;
import com.fr.config.entity.Entity;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.config.holder.ValidateConfigManger;
import com.fr.event.EventDispatcher;
import com.fr.general.CloudCenterConfig;
import com.fr.module.Module;
import com.fr.stable.db.DBContext;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.stable.xml.XMLableReader;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.third.net.sf.ehcache.CacheManager;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.org.hibernate.Session;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The configuration store in the database that the program's db module starts in the workspace of
 * a web app in a temp folder.
 */
public class ConfigStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Restarted inside a test so that later reads come from the store instead of the instances
     * already held.
     */
    private Module root;

    @Before
    public void start() throws Exception {
        File webapp = folder.newFolder("webroot");
        new File(webapp, "WEB-INF").mkdirs();
        root = TestWebApp.start("com/fr/config/db-modules.xml", webapp);
    }

    @After
    public void stop() {
        root.stop();
    }

    /**
     * Looks the instance up on each call instead of keeping it, so a test sees whatever instance
     * the context holds after a restart or a rollback.
     */
    private CloudCenterConfig config() {
        return ConfigContext.getConfigInstance(CloudCenterConfig.class);
    }

    /**
     * Commits one change of the online flag in its own update; the worker lists CloudCenterConfig,
     * as every committed change in these tests does.
     */
    private void setOnline(final boolean online) {
        Configurations.update(new WorkerAdaptor(CloudCenterConfig.class) {
            @Override
            public void run() {
                config().setOnline(online);
            }
        });
    }

    @Test
    public void committedValuesAreReadBackAfterARestart() {
        assertTrue(config().isOnline());
        // One worker may list several configuration classes, and both changes here are committed
        // together.
        Configurations.update(new WorkerAdaptor(CloudCenterConfig.class, RedisClusterConfig.class) {
            @Override
            public void run() {
                config().setOnline(false);
                RedisClusterConfig.getInstance().addServer(new HostAndPort("h1", 7000, ""));
            }
        });
        // Stopping and starting the root module makes the reads below come back from the database.
        root.stop();
        root.start();
        assertFalse(config().isOnline());
        // a held object comes back with its fields, and is itself the handle to remove it by
        final HostAndPort server = RedisClusterConfig.getInstance().getServers().iterator().next();
        assertEquals("h1", server.getHost());
        assertEquals(7000, server.getPort());
        Configurations.update(new WorkerAdaptor(RedisClusterConfig.class) {
            @Override
            public void run() {
                RedisClusterConfig.getInstance().removeServer(server);
            }
        });
        assertTrue(RedisClusterConfig.getInstance().getServers().isEmpty());
    }

    @Test
    public void secondReadOfEntityComesFromRegionCache() {
        setOnline(false);
        Ehcache region = null;
        // Takes the Entity table's region from whichever cache manager has a name starting with
        // DB_CACHE; if none matches, region stays null and the next assertion fails.
        for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS) {
            if (manager.getName().startsWith("DB_CACHE")) {
                region = manager.getEhcache("hibernate_cache_com_fr_config_entity_entity");
            }
        }
        assertNotNull(region);
        // Emptying the region first makes the first read a miss that fills it, so the second read
        // must add exactly one hit.
        region.removeAll();
        assertEquals("false", read("CloudCenterConfig.online"));
        long hits = region.getStatistics().cacheHitCount();
        assertEquals("false", read("CloudCenterConfig.online"));
        // For example, a hit count of 4 after the first read must be 5 after the second.
        assertEquals(hits + 1, region.getStatistics().cacheHitCount());
    }

    /**
     * Reads the stored string of one entity by its id, such as CloudCenterConfig.online, in a new
     * session that is closed in the finally block even when the read throws.
     */
    private String read(String id) {
        Session session = DBContext.getSessionFactory().openSession();
        try {
            return session.get(Entity.class, id).getValue();
        } finally {
            session.close();
        }
    }

    @Test
    public void changeReachesItsListenerAfterTheCommit() {
        final List<Boolean> seen = new ArrayList<Boolean>();
        // The listener accepts only CloudCenterConfig and records the flag it reads when notified,
        // so a single false entry shows it ran once and saw the committed value.
        ValidateConfigManger.getInstance().registerListener(new ConfigChangeListener() {
            @Override
            public boolean accept(Class<? extends Configuration> config) {
                return config == CloudCenterConfig.class;
            }

            @Override
            public void change() {
                seen.add(config().isOnline());
            }
        });
        setOnline(false);
        assertEquals(Collections.singletonList(false), seen);
    }

    /**
     * Throws from initialize on the first start only; the static counter is shared by every
     * instance the context builds.
     */
    public static class FailingOnceConfig extends DefaultConfiguration {
        static final AtomicInteger STARTS = new AtomicInteger();

        @Override
        protected void initialize() {
            // incrementAndGet gives 1 on the first build, which throws, and 2 on the retry, which
            // passes.
            if (STARTS.incrementAndGet() == 1) {
                throw new IllegalStateException("first start fails");
            }
        }
    }

    /**
     * Blocks in initialize until the test releases it and reports through ENTERED that it has
     * begun; initialized is set only after the wait and is volatile so that the other thread reads
     * it.
     */
    public static class SlowConfig extends DefaultConfiguration {
        static final CountDownLatch ENTERED = new CountDownLatch(1);
        static final CountDownLatch RELEASE = new CountDownLatch(1);
        volatile boolean initialized;

        @Override
        protected void initialize() {
            ENTERED.countDown();
            try {
                // The wait is bounded at 10 seconds, and on a timeout initialize simply completes.
                RELEASE.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            initialized = true;
        }
    }

    @Test
    public void failedInitializeIsBuiltAgainByTheNextCall() {
        try {
            ConfigContext.getConfigInstance(FailingOnceConfig.class);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertNotNull(ConfigContext.getConfigInstance(FailingOnceConfig.class));
        // Two starts show that the second lookup built the instance afresh instead of keeping the
        // failed one.
        assertEquals(2, FailingOnceConfig.STARTS.get());
    }

    @Test
    public void anotherThreadWaitsUntilInitializeEnds() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // The first lookup runs on the pool and holds inside initialize until RELEASE is
            // counted down.
            pool.submit(() -> ConfigContext.getConfigInstance(SlowConfig.class));
            assertTrue(SlowConfig.ENTERED.await(10, TimeUnit.SECONDS));
            // The second lookup starts while initialize is still held, and it can return true only
            // if it waits for initialize to finish.
            Future<Boolean> second = pool.submit(() -> ConfigContext.getConfigInstance(SlowConfig.class).initialized);
            // The pause gives the second lookup time to reach the context before the release.
            Thread.sleep(500);
            SlowConfig.RELEASE.countDown();
            assertTrue(second.get(10, TimeUnit.SECONDS));
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void bbsAttrXmlRoundTrip() throws Exception {
        // Writes the attribute inside a Root element and reads it into a new object; the login
        // type is never set, so it must come back as the default.
        BBSAttr attr = new BBSAttr();
        attr.setBbsUsername("user");
        attr.setBbsPassword("secret");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XMLPrintWriter writer = XMLPrintWriter.create(out);
        writer.startTAG("Root");
        attr.writeXML(writer);
        writer.end();
        writer.close();
        BBSAttr read = new BBSAttr();
        XMLableReader.create(new ByteArrayInputStream(out.toByteArray())).readXMLObject(read);
        assertEquals("user", read.getBbsUsername());
        assertEquals("secret", read.getBbsPassword());
        assertEquals(FinePassportLoginType.DEFAULT, read.getLoginType());
    }

    @Test
    public void mirrorIsDetached() {
        // The mirror is a copy, so a change to it does not reach the live instance.
        CloudCenterConfig copy = config().mirror();
        copy.setOnline(false);
        assertFalse(copy.isOnline());
        assertTrue(config().isOnline());
    }

    @Test
    public void failedWorkerRollsBack() {
        try {
            // The worker changes the flag and then throws; the exception reaches the caller and
            // the change is undone.
            Configurations.update(new WorkerAdaptor(CloudCenterConfig.class) {
                @Override
                public void run() {
                    config().setOnline(false);
                    throw new IllegalArgumentException("stop");
                }
            });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertTrue(config().isOnline());
    }

    @Test
    public void tableEditedElsewhereMeanwhileFailsTheCommit() {
        try {
            Configurations.update(new WorkerAdaptor(CloudCenterConfig.class) {
                @Override
                public void run() {
                    config().setOnline(false);
                    // A remote edit event for the same table inside the worker makes the commit
                    // fail with IllegalStateException, so the flag stays online.
                    EventDispatcher.fire(RemoteConfigEvent.EDIT, "CloudCenterConfig");
                }
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(config().isOnline());
        // A later update with no outside edit commits normally, so the failure leaves no lasting
        // block.
        setOnline(false);
        assertFalse(config().isOnline());
    }
}
