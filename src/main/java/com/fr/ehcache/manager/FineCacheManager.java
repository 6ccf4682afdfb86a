/*
 * Wraps one Ehcache CacheManager whose configuration is assembled from a FineCacheManagerConfig
 * when this object is built. Every public method delegates to that manager, so cache lookup,
 * registration, removal, clearing, status and shutdown all act on the same instance, and no call
 * is valid before the constructor has run.
 */
package com.fr.ehcache.manager;

import com.fr.ehcache.EhCacheFactory;
import com.fr.ehcache.cluster.peer.JGroupsCacheManagerPeerProvider;
import com.fr.ehcache.config.FineCacheManagerConfig;
import com.fr.stable.StringUtils;
import com.fr.third.net.sf.ehcache.CacheManager;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.Status;
import com.fr.third.net.sf.ehcache.config.Configuration;
import com.fr.third.net.sf.ehcache.config.DiskStoreConfiguration;

/**
 * ClassName: FineCacheManager
 * Package: com.fr.ehcache.manager
 */
public class FineCacheManager {

    /**
     * The single underlying manager that every method here delegates to; it is set once in the
     * constructor.
     */
    private  CacheManager cacheManager;

    public FineCacheManager(FineCacheManagerConfig config) {
        // The full Configuration is built before the manager is created, because the manager reads
        // the disk store, size limits and factories at creation.
        cacheManager = CacheManager.newInstance(initConfiguration(config));
    }

    /**
     * 根据配置构建全局配置类
     * @param config 全局配置
     * @return 全局配置类
     */
    private Configuration initConfiguration(FineCacheManagerConfig config) {
        Configuration configuration = new Configuration();
        configuration.setName(config.getName());
        // Each optional setting is applied only when the config supplies it, so an empty string or
        // null leaves Ehcache's own default in place.
        if(StringUtils.isNotEmpty(config.getDiskStore())) {
            DiskStoreConfiguration diskStoreConfiguration = new DiskStoreConfiguration();
            diskStoreConfiguration.setPath(config.getDiskStore());
            configuration.addDiskStore(diskStoreConfiguration);
        }

        // The heap and disk limits are passed through as strings, and Ehcache parses them.
        if(StringUtils.isNotEmpty(config.getMaxBytesLocalHeap())){
            configuration.setMaxBytesLocalHeap(config.getMaxBytesLocalHeap());
        }
        if(StringUtils.isNotEmpty(config.getMaxBytesLocalDisk())){
            configuration.setMaxBytesLocalDisk(config.getMaxBytesLocalDisk());
        }
        if(config.getDefaultCacheConfig() != null) {
            // The default cache settings are converted into an Ehcache CacheConfiguration by
            // EhCacheFactory, and only if a default is given.
            configuration.setDefaultCacheConfiguration(EhCacheFactory.createCacheConfiguration(config.getDefaultCacheConfig()));
        }
        if(config.getCacheManagerPeerProviderFactory() != null) {
            configuration.addCacheManagerPeerProviderFactory(config.getCacheManagerPeerProviderFactory());
        }
        if(config.getCacheManagerEventListenerFactory() != null) {
            configuration.addCacheManagerEventListenerFactory(config.getCacheManagerEventListenerFactory());
        }

        if(config.getCacheManagerPeerListenerFactory() != null) {
            configuration.addCacheManagerPeerListenerFactory(config.getCacheManagerPeerListenerFactory());
        }

        return configuration;
    }

    public Ehcache getCache(String name) {
        return cacheManager.getCache(name);
    }

    public void addCache(Ehcache ehcache) {
        cacheManager.addCache(ehcache);
    }

    public void removeCache(String cacheName) {
        cacheManager.removeCache(cacheName);
    }

    public void removeAllCaches() {
        cacheManager.removeAllCaches();
    }

    public String getName(){
        return  cacheManager.getName();
    }

    public void shutdown() {
        cacheManager.shutdown();
    }

    public void clearAll() {
        cacheManager.clearAll();
    }

    public Status getStatus() {
        return cacheManager.getStatus();
    }

    public String[] getCacheNames() {
        return cacheManager.getCacheNames();
    }

    public String getClusterUUID() {
        return cacheManager.getClusterUUID();
    }


    public JGroupsCacheManagerPeerProvider getPeer() {

        // Looks up the peer provider registered under the scheme name "JGroups" and casts it; if
        // no provider factory registered that scheme, the lookup finds nothing.
        return  (JGroupsCacheManagerPeerProvider) cacheManager.getCacheManagerPeerProvider("JGroups");

    }

}
