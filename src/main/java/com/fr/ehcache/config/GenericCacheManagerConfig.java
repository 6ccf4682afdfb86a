/*
 * Supplies a manager config whose only set value is its name; every other getter returns null.
 */
package com.fr.ehcache.config;

import com.fr.config.DefaultConfiguration;
import com.fr.third.net.sf.ehcache.config.FactoryConfiguration;

/**
 * A cache manager named after its configuration, with the library's defaults for the rest.
 */
public class GenericCacheManagerConfig extends DefaultConfiguration implements FineCacheManagerConfig {

    @Override
    public String getName() {
        // The name is the namespace of the inherited configuration, so two configurations with the
        // same namespace name the same manager.
        return getNameSpace();
    }

    @Override
    public String getDiskStore() {
        return null;
    }

    @Override
    public String getMaxBytesLocalHeap() {
        return null;
    }

    @Override
    public String getMaxBytesLocalDisk() {
        return null;
    }

    @Override
    public FineCacheConfig getDefaultCacheConfig() {
        // With no default cache config, this manager gets no default cache settings from here.
        return null;
    }

    @Override
    public FactoryConfiguration getCacheManagerPeerProviderFactory() {
        return null;
    }

    @Override
    public FactoryConfiguration getCacheManagerEventListenerFactory() {
        return null;
    }

    @Override
    public FactoryConfiguration getCacheManagerPeerListenerFactory() {
        return null;
    }
}
