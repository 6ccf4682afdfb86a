package com.fr.ehcache.config;

import com.fr.third.net.sf.ehcache.config.FactoryConfiguration;

/**
 * Settings of a cache manager. Empty or null values leave the library's defaults.
 */
public interface FineCacheManagerConfig {

    String getName();

    String getDiskStore();

    String getMaxBytesLocalHeap();

    String getMaxBytesLocalDisk();

    FineCacheConfig getDefaultCacheConfig();

    FactoryConfiguration getCacheManagerPeerProviderFactory();

    FactoryConfiguration getCacheManagerEventListenerFactory();

    FactoryConfiguration getCacheManagerPeerListenerFactory();
}
