package com.fr.config;

import com.fr.config.dao.DaoContext;
import com.fr.config.entity.ClassHelper;
import com.fr.config.entity.Entity;
import com.fr.config.entity.XmlEntity;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.config.holder.ValidateConfigManger;
import com.fr.event.EventDispatcher;
import com.fr.general.CloudCenterConfig;
import com.fr.stable.db.DBContext;
import com.fr.stable.xml.XMLPrintWriter;
import com.fr.store.impl.redis.HostAndPort;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.stable.xml.XMLableReader;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ConfigStoreTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Properties settings;

    @Before
    public void start() throws Exception {
        settings = new Properties();
        settings.load(DBContext.class.getResourceAsStream("db.properties"));
        settings.setProperty("hibernate.connection.url", settings.getProperty("hibernate.connection.url")
                .replace("${workspace}", folder.getRoot().getAbsolutePath()));
        DBContext.start(settings, Entity.class, XmlEntity.class, ClassHelper.class);
    }

    @After
    public void stop() {
        ConfigContext.removeConfig(CloudCenterConfig.class);
        ConfigContext.removeConfig(RedisClusterConfig.class);
        DaoContext.clean();
        DBContext.stop();
    }

    private CloudCenterConfig config() {
        return ConfigContext.getConfigInstance(CloudCenterConfig.class);
    }

    private void setOnline(final boolean online) {
        Configurations.update(new WorkerAdaptor(CloudCenterConfig.class) {
            @Override
            public void run() {
                config().setOnline(online);
            }
        });
    }

    @Test
    public void committedValueIsReadByFreshContext() {
        assertTrue(config().isOnline());
        setOnline(false);
        stop();
        DBContext.start(settings, Entity.class, XmlEntity.class, ClassHelper.class);
        assertFalse(config().isOnline());
    }

    @Test
    public void heldObjectsKeepTheirFieldsAndIdentity() {
        Configurations.update(new WorkerAdaptor(RedisClusterConfig.class) {
            @Override
            public void run() {
                ConfigContext.getConfigInstance(RedisClusterConfig.class).addServer(new HostAndPort("h1", 7000, ""));
            }
        });
        stop();
        DBContext.start(settings, Entity.class, XmlEntity.class, ClassHelper.class);
        final RedisClusterConfig config = ConfigContext.getConfigInstance(RedisClusterConfig.class);
        final HostAndPort server = config.getServers().iterator().next();
        assertEquals("h1", server.getHost());
        assertEquals(7000, server.getPort());
        Configurations.update(new WorkerAdaptor(RedisClusterConfig.class) {
            @Override
            public void run() {
                config.removeServer(server);
            }
        });
        assertTrue(config.getServers().isEmpty());
    }

    @Test
    public void secondReadOfEntityComesFromRegionCache() {
        setOnline(false);
        Ehcache region = null;
        for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS) {
            if (manager.getName().startsWith("DB_CACHE")) {
                region = manager.getEhcache("hibernate_cache_com_fr_config_entity_entity");
            }
        }
        assertNotNull(region);
        region.removeAll();
        assertEquals("false", read("CloudCenterConfig.online"));
        long hits = region.getStatistics().cacheHitCount();
        assertEquals("false", read("CloudCenterConfig.online"));
        assertEquals(hits + 1, region.getStatistics().cacheHitCount());
    }

    private String read(String id) {
        Session session = DBContext.getSessionFactory().openSession();
        try {
            return session.get(Entity.class, id).getValue();
        } finally {
            session.close();
        }
    }

    @Test
    public void changeReachesItsListener() {
        final List<Class> changed = new ArrayList<Class>();
        ValidateConfigManger.getInstance().registerListener(new ConfigChangeListener() {
            @Override
            public boolean accept(Class<? extends Configuration> config) {
                return config == CloudCenterConfig.class;
            }

            @Override
            public void change() {
                changed.add(CloudCenterConfig.class);
                assertFalse(config().isOnline());
            }
        });
        setOnline(false);
        assertEquals(1, changed.size());
    }

    @Test
    public void bbsAttrXmlRoundTrip() throws Exception {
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
        CloudCenterConfig copy = config().mirror();
        copy.setOnline(false);
        assertFalse(copy.isOnline());
        assertTrue(config().isOnline());
    }

    @Test
    public void failedWorkerRollsBack() {
        try {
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
                    EventDispatcher.fire(RemoteConfigEvent.EDIT, "CloudCenterConfig");
                }
            });
            fail();
        } catch (IllegalStateException expected) {
        }
        assertTrue(config().isOnline());
        setOnline(false);
        assertFalse(config().isOnline());
    }
}
