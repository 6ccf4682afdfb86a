/*
 * Describes the settings of one cache: plain values for naming, expiry and eviction, plus the
 * cache library's own configuration objects for persistence, listeners and bootstrap loading.
 */
package com.fr.ehcache.config;

import com.fr.third.net.sf.ehcache.config.CacheConfiguration;
import com.fr.third.net.sf.ehcache.config.PersistenceConfiguration;

/**
 * Settings of one cache.
 */
public interface FineCacheConfig {

    String getName();

    boolean isEternal();

    int getTimeToIdleSecond();

    int getTimeToLiveSecond();

    /**
     * The eviction policy is given as text, not as a library type.
     */
    String getMemoryStoreEvictionPolicy();

    long getDiskExpiryThreadIntervalSeconds();

    PersistenceConfiguration getPersistenceConfiguration();

    CacheConfiguration.CacheEventListenerFactoryConfiguration[] getCacheEventListenerFactoryConfigurations();

    CacheConfiguration.BootstrapCacheLoaderFactoryConfiguration getBootstrapCacheLoaderFactoryConfiguration();
}
