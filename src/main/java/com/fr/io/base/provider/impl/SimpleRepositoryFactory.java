/*
 * Base for factories of repository kinds that have no settings. It keeps the identity and answers
 * null for the profile class, the settings class and the settings manager, so a subclass only has
 * to supply produce.
 */
package com.fr.io.base.provider.impl;

import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.config.RepositoryConfig;
import com.fr.io.config.RepositoryConfigManagerProvider;
import com.fr.io.context.info.RepositoryProfile;

/**
 * A factory of repositories that have no settings of their own.
 */
public abstract class SimpleRepositoryFactory implements RepositoryFactoryProvider<RepositoryConfig> {

    private final String identity;

    public SimpleRepositoryFactory(String identity) {
        this.identity = identity;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public Class<? extends RepositoryProfile<RepositoryConfig>> getProfileClass() {
        return null;
    }

    @Override
    public Class<RepositoryConfig> getConfigClass() {
        return null;
    }

    /**
     * Unlike ConfigRepositoryFactory, there is no store of settings by repository name that would
     * be filled before produce is called.
     */
    @Override
    public RepositoryConfigManagerProvider getConfigManager() {
        return null;
    }
}
