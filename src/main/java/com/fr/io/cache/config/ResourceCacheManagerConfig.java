package com.fr.io.cache.config;

import com.fr.config.ConfigContext;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.ehcache.config.GenericCacheManagerConfig;

/**
 * The cache manager that holds the resource cache. Nodes keep their caches apart and invalidate
 * each other's entries through CacheSyncExecutor, so it has no peers. Its heap limit bounds the
 * resource cache (the cache library needs one); measuring it needs the JVM to open java.lang and
 * java.util to the cache's sizing.
 */
public class ResourceCacheManagerConfig extends GenericCacheManagerConfig {

    private static volatile ResourceCacheManagerConfig instance;

    @Identifier("maxBytesLocalHeap")
    private Conf<String> maxBytesLocalHeap = Holders.simple("256m");

    public static ResourceCacheManagerConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ResourceCacheManagerConfig.class);
        }
        return instance;
    }

    @Override
    public String getMaxBytesLocalHeap() {
        return maxBytesLocalHeap.get();
    }
}
