/*
 * Holds the stored cache mode and answers the fixed Ehcache settings for the resource cache: no
 * expiry, LRU eviction from memory, no disk persistence, no bootstrap loader and one listener
 * factory. The mode is a configuration value changed through setMode; the other settings never
 * change.
 */
package com.fr.io.cache.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.ehcache.config.FineCacheConfig;
import com.fr.io.cache.ehcache.listener.EhCacheResourceEventListenerFactory;
import com.fr.third.net.sf.ehcache.config.CacheConfiguration;
import com.fr.third.net.sf.ehcache.config.PersistenceConfiguration;

/**
 * The resource cache: its mode, stored, and its settings. Entries never expire; they are
 * replaced or removed when the files change. The cache's event listener writes puts and removals
 * through to the repository under the cache.
 */
public class ResourceCacheConfig extends DefaultConfiguration implements FineCacheConfig {

    private static volatile ResourceCacheConfig instance;

    @Identifier("mode")
    private Conf<CacheMode> mode = Holders.simple(CacheMode.PASSIVE);

    public static ResourceCacheConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ResourceCacheConfig.class);
        }
        return instance;
    }

    public CacheMode getMode() {
        return mode.get();
    }

    public void setMode(CacheMode mode) {
        this.mode.set(mode);
    }

    @Override
    public String getName() {
        // The cache takes the name of this configuration's namespace.
        return getNameSpace();
    }

    @Override
    public boolean isEternal() {
        // Eternal entries ignore the idle and live times below; in Ehcache a time of 0 also means
        // no limit.
        return true;
    }

    @Override
    public int getTimeToIdleSecond() {
        return 0;
    }

    @Override
    public int getTimeToLiveSecond() {
        return 0;
    }

    @Override
    public String getMemoryStoreEvictionPolicy() {
        return "LRU";
    }

    @Override
    public long getDiskExpiryThreadIntervalSeconds() {
        // This interval only matters for a disk store, which the NONE persistence strategy below
        // leaves out.
        return 120;
    }

    @Override
    public PersistenceConfiguration getPersistenceConfiguration() {
        return new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.NONE);
    }

    @Override
    public CacheConfiguration.CacheEventListenerFactoryConfiguration[] getCacheEventListenerFactoryConfigurations() {
        CacheConfiguration.CacheEventListenerFactoryConfiguration listener = new CacheConfiguration.CacheEventListenerFactoryConfiguration();
        // The factory is given by class name, so Ehcache creates it by reflection when the cache
        // is built, which needs a public no-argument constructor.
        listener.setClass(EhCacheResourceEventListenerFactory.class.getName());
        return new CacheConfiguration.CacheEventListenerFactoryConfiguration[]{listener};
    }

    @Override
    public CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration getBootstrapCacheLoaderFactoryConfiguration() {
        // Null means no bootstrap loader, so a new cache starts empty and is filled as files are
        // read or written.
        return null;
    }

}
