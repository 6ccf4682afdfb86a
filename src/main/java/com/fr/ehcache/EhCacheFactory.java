/*
 * Registers cache managers under their own names and makes caches in them on demand. createCache
 * looks the manager up and returns its existing cache of the config's name. Otherwise it adds one
 * built by createCacheConfiguration, which copies the expiry, eviction and disk settings and
 * attaches any persistence, listener and bootstrap parts the config carries.
 */
package com.fr.ehcache;

import com.fr.ehcache.config.FineCacheConfig;
import com.fr.ehcache.manager.FineCacheManager;
import com.fr.third.net.sf.ehcache.Cache;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.config.CacheConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache managers in use, by name, and the caches made in them.
 */
public class EhCacheFactory {

    private static final Map<String, FineCacheManager> MANAGERS = new ConcurrentHashMap<String, FineCacheManager>();

    public static void addCacheManager(FineCacheManager manager) {
        // A second manager with the same name replaces the first.
        MANAGERS.put(manager.getName(), manager);
    }

    public static void removeCacheManager(String name) {
        MANAGERS.remove(name);
    }

    /**
     * The cache of that name in the named manager, made from the settings if it is not there yet.
     */
    public static synchronized Ehcache createCache(String managerName, FineCacheConfig config) {
        // The method is synchronized, so two callers cannot both find no cache and both add one
        // under the same name.
        FineCacheManager manager = MANAGERS.get(managerName);
        if (manager == null) {
            throw new IllegalStateException("no cache manager named " + managerName);
        }
        Ehcache cache = manager.getCache(config.getName());
        if (cache == null) {
            manager.addCache(new Cache(createCacheConfiguration(config)));
            // The cache is read back from the manager instead of using the Cache built above, so
            // the caller gets whatever the manager holds under that name.
            cache = manager.getCache(config.getName());
        }
        return cache;
    }

    public static CacheConfiguration createCacheConfiguration(FineCacheConfig config) {
        CacheConfiguration configuration = new CacheConfiguration();
        configuration.setName(config.getName());
        configuration.setEternal(config.isEternal());
        configuration.setTimeToIdleSeconds(config.getTimeToIdleSecond());
        configuration.setTimeToLiveSeconds(config.getTimeToLiveSecond());
        configuration.setMemoryStoreEvictionPolicy(config.getMemoryStoreEvictionPolicy());
        configuration.setDiskExpiryThreadIntervalSeconds(config.getDiskExpiryThreadIntervalSeconds());
        // Persistence, listener and bootstrap settings are optional; when they are null the
        // ehcache defaults stay.
        if (config.getPersistenceConfiguration() != null) {
            configuration.addPersistence(config.getPersistenceConfiguration());
        }
        if (config.getCacheEventListenerFactoryConfigurations() != null) {
            for (CacheConfiguration.CacheEventListenerFactoryConfiguration listener : config.getCacheEventListenerFactoryConfigurations()) {
                configuration.addCacheEventListenerFactory(listener);
            }
        }
        if (config.getBootstrapCacheLoaderFactoryConfiguration() != null) {
            configuration.addBootstrapCacheLoaderFactory(config.getBootstrapCacheLoaderFactoryConfiguration());
        }
        return configuration;
    }
}
