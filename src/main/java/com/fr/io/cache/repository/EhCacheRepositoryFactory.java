/*
 * Builds cache repositories and is itself a lazily created singleton. Each produce call wraps the
 * current resource repository in an EhCacheRepository over the shared sync cache. When the cache
 * mode is ACTIVE, it wraps that again in an RTORepository. The path argument is not used.
 */
package com.fr.io.cache.repository;

import com.fr.io.SyncCacheContext;
import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.cache.config.ResourceCacheConfig;
import com.fr.io.cache.repository.rto.RTORepository;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.BaseResourceRepository;

public class EhCacheRepositoryFactory extends SimpleRepositoryFactory {
    public static EhCacheRepositoryFactory getInstance() {
        // The holder class is loaded on first call, so the instance is created once without
        // explicit locking.
        return InstanceHolder.instance;
    }

    private EhCacheRepositoryFactory() {
        super("EhCache");
    }

    @Override
    public ResourceRepository produce(String name, String path) {
        BaseResourceRepository repository = new EhCacheRepository(name, ResourceModuleContext.getCurrentRepo(), SyncCacheContext.getCache());
        if (active()) {
            repository = new RTORepository(name, (EhCacheRepository) repository);
        }
        return repository;
    }

    private boolean active() {
        // Mode is read from the config on every produce call, so a mode change applies to
        // repositories produced afterwards.
        return ResourceCacheConfig.getInstance().getMode() == CacheMode.ACTIVE;
    }

    private static final class InstanceHolder {
        static final EhCacheRepositoryFactory instance = new EhCacheRepositoryFactory();
    }
}
