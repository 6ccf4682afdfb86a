/*
 * Registry of repository factories keyed by identity in a concurrent map, shared through one
 * static instance. add also registers the factory's profile and config classes with ProfileFactory
 * when both are non-null, and remove unregisters them. get looks up a factory by identity and
 * returns null when none is registered.
 */
package com.fr.io.factory;

import com.fr.io.base.provider.FactoryLoaderProvider;
import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.config.RepositoryConfig;
import com.fr.io.context.info.ProfileFactory;
import com.fr.log.FineLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 工厂加载类
 */
public class FactoryLoader implements FactoryLoaderProvider {

    private static final FactoryLoaderProvider instance = new FactoryLoader();

    public static FactoryLoaderProvider getInstance() {
        return instance;
    }

    //本地加载的工厂集合
    private Map<String, RepositoryFactoryProvider> factoryMap = new ConcurrentHashMap<String, RepositoryFactoryProvider>();

    @Override
    public <T extends RepositoryConfig> void add(RepositoryFactoryProvider<T> provider) {
        // A second factory with the same identity replaces the first.
        factoryMap.put(provider.getIdentity(), provider);
        if (provider.getProfileClass() != null && provider.getConfigClass() != null) {
            ProfileFactory.register(provider.getIdentity(), provider.getProfileClass(), provider.getConfigClass());
        }
        FineLoggerFactory.getLogger().debug("Repository factory: {} is added!", provider.getIdentity());
    }

    @Override
    public void remove(String key) {
        if (factoryMap.remove(key) != null) {
            FineLoggerFactory.getLogger().debug("Repository factory: {} is removed!", key);
        }
        // Unregistering runs even when no factory was mapped to the key.
        ProfileFactory.unregister(key);
    }

    @Override
    public <T extends RepositoryConfig> RepositoryFactoryProvider<T> get(String identity) {
        return factoryMap.get(identity);
    }
}
