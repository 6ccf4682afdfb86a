/*
 * Produces SyncRepository instances under the identity "SYNC". getInstance lazily creates one
 * shared factory with double-checked locking on a volatile field, and the public constructor still
 * allows separate instances. Each produced repository wraps the repo that ResourceModuleContext
 * reports as current.
 */
package com.fr.io.sync.repository;

import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.repository.ResourceRepository;

public class SyncRepositoryFactory extends SimpleRepositoryFactory{
    public static final String IDENTITY = "SYNC";
    private static volatile SyncRepositoryFactory instance;

    public static SyncRepositoryFactory getInstance(){
        if(instance == null){
            synchronized (SyncRepositoryFactory.class){
                if(instance == null){
                    instance = new SyncRepositoryFactory();
                }
            }
        }
        return instance;
    }

    public SyncRepositoryFactory() {
        super(IDENTITY);
    }

    @Override
    public ResourceRepository produce(String repoName, String workRoot) {
        // The sub repository is fetched at the moment of the call, so each produced instance wraps
        // whichever repo is current then.
        return new SyncRepository(repoName, workRoot, ResourceModuleContext.getCurrentRepo());
    }
}
