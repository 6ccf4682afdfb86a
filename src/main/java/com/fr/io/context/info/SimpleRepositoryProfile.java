package com.fr.io.context.info;

import com.fr.io.config.RepositoryConfig;

/**
 * The profile of a repository kind that registered no profile type, having no settings.
 */
public class SimpleRepositoryProfile extends RepositoryProfile<RepositoryConfig> {

    @Override
    public RepositoryConfig getConfig() {
        return null;
    }

    @Override
    public void setConfig(RepositoryConfig config) {
    }
}
