/*
 * Ties an installed repository's name and work root to the factory that makes it, so the
 * repository can be rebuilt on demand and put into service through ResourceModuleContext. All four
 * fields are final and are set only in the constructor.
 */
package com.fr.io.context.info;

import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.config.RepositoryConfig;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.repository.ResourceRepository;

/**
 * An installed repository: what is needed to make it, and to put it into service.
 */
public class InstalledComponent<T extends RepositoryConfig> {

    private final RepositoryFactoryProvider<T> factory;
    private final String repoName;
    private final String workRoot;
    private final boolean shared;

    public InstalledComponent(RepositoryFactoryProvider<T> factory, String repoName, String workRoot, boolean shared) {
        this.factory = factory;
        this.repoName = repoName;
        this.workRoot = workRoot;
        this.shared = shared;
    }

    public RepositoryFactoryProvider<T> getFactory() {
        return factory;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getWorkRoot() {
        return workRoot;
    }

    public boolean isShared() {
        return shared;
    }

    /**
     * A new repository on each call.
     */
    public ResourceRepository offer() {
        // The factory's produce receives the stored name and work root, so every offered
        // repository is made from the same pair.
        return factory.produce(repoName, workRoot);
    }

    /**
     * Makes it the main repository.
     */
    public void apply() throws RepositoryException {
        // Same as ResourceModuleContext.apply with EXCLUSIVE, which passes this repository name to
        // the manager's switchTo.
        ResourceModuleContext.apply(repoName, RepositoryApplyPolicy.EXCLUSIVE);
    }
}
