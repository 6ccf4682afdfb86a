/*
 * Lazily created singleton factory registered under the identity ARCH. Each call to produce
 * creates a new barrier repository over the dependency of the current SyncCacheContext
 * architecture.
 */
package com.fr.io.arch.repository;

import com.fr.io.SyncCacheContext;
import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.repository.ResourceRepository;

public class ArchBarrierRepositoryFactory extends SimpleRepositoryFactory {

    public static final String IDENTITY = "ARCH";

    /**
     * Volatile for double-checked locking, so a thread that sees a non-null value also sees a
     * fully constructed factory.
     */
    private volatile static ArchBarrierRepositoryFactory instance;

    public static ArchBarrierRepositoryFactory getInstance() {
        if (instance == null) {
            synchronized (ArchBarrierRepositoryFactory.class) {
                if (instance == null) {
                    instance = new ArchBarrierRepositoryFactory();
                }
            }
        }
        return instance;
    }

    private ArchBarrierRepositoryFactory() {
        super(IDENTITY);
    }

    @Override
    public ResourceRepository produce(String repoName, String workRoot) {
        // The name and work root are taken from the dependency; for example, a dependency named
        // default gives a repository named ARCH_default.
        ResourceRepository dependency = SyncCacheContext.getArchitecture().getDependency();
        return new ArchBarrierRepository(
                "ARCH_" + dependency.getRepoName(),
                dependency.getWorkRoot(),
                SyncCacheContext.getArchitecture());
    }
}
