/*
 * Pairs a concrete ResourceRepository with a SyncRepository. Both are fixed at construction and
 * are only read back through getters.
 */
package com.fr.io.sync.repository;

import com.fr.io.repository.ResourceRepository;

public class SyncRepoManager {
    private ResourceRepository concreteRepo;
    private SyncRepository syncRepo;

    public SyncRepoManager(ResourceRepository concreteRepo, SyncRepository syncRepo) {
        this.concreteRepo = concreteRepo;
        this.syncRepo = syncRepo;
    }

    public ResourceRepository getConcreteRepo() {
        return concreteRepo;
    }

    public SyncRepository getSyncRepo() {
        return syncRepo;
    }
}
