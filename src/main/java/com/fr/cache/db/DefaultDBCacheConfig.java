package com.fr.cache.db;

import com.fr.ehcache.config.FineCacheConfig;
import com.fr.stable.db.DBContext;
import com.fr.third.net.sf.ehcache.config.CacheConfiguration;
import com.fr.third.net.sf.ehcache.config.PersistenceConfiguration;

/**
 * Settings of the database's second-level cache, read from the database settings (keys
 * fine.cache.*). It is read while the database starts, so it cannot be a stored configuration.
 * Regions keep entries in memory only; a byte limit on the heap needs the JVM to open
 * java.lang and java.util to the cache's sizing.
 */
public class DefaultDBCacheConfig implements FineEhCacheRegionFactory.Config, FineCacheConfig {

    private static final DefaultDBCacheConfig INSTANCE = new DefaultDBCacheConfig();

    public static DefaultDBCacheConfig getInstance() {
        return INSTANCE;
    }

    private String setting(String key, String defaultValue) {
        return DBContext.getProperties().getProperty("fine.cache." + key, defaultValue);
    }

    public String getDiskStorePath() {
        return setting("disk_store_path", "");
    }

    public String getMaxBytesLocalHeap() {
        return setting("max_bytes_local_heap", "");
    }

    public String getMaxBytesLocalDisk() {
        return setting("max_bytes_local_disk", "");
    }

    @Override
    public FineCacheConfig getFineCacheConfig() {
        return this;
    }

    @Override
    public int getReportCacheStatusInterval() {
        return Integer.parseInt(setting("report_status_interval", "0"));
    }

    @Override
    public int getRecycleCacheMemoryInterval() {
        return Integer.parseInt(setting("recycle_memory_interval", "0"));
    }

    @Override
    public String getName() {
        return "db_cache";
    }

    @Override
    public boolean isEternal() {
        return false;
    }

    @Override
    public int getTimeToIdleSecond() {
        return Integer.parseInt(setting("time_to_idle", "0"));
    }

    @Override
    public int getTimeToLiveSecond() {
        return Integer.parseInt(setting("time_to_live", "0"));
    }

    @Override
    public String getMemoryStoreEvictionPolicy() {
        return "LRU";
    }

    @Override
    public long getDiskExpiryThreadIntervalSeconds() {
        return 120;
    }

    @Override
    public PersistenceConfiguration getPersistenceConfiguration() {
        return new PersistenceConfiguration().strategy(PersistenceConfiguration.Strategy.NONE);
    }

    @Override
    public CacheConfiguration.CacheEventListenerFactoryConfiguration[] getCacheEventListenerFactoryConfigurations() {
        return new CacheConfiguration.CacheEventListenerFactoryConfiguration[0];
    }

    @Override
    public CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration getBootstrapCacheLoaderFactoryConfiguration() {
        return null;
    }
}
