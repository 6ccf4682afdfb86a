package com.fr.io.base.provider;

import com.fr.io.config.RepositoryConfig;
import com.fr.io.config.RepositoryConfigManagerProvider;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;

/**
 * Makes repositories of one kind, known by its identity ("FileSystem", "FTP" ...).
 */
public interface RepositoryFactoryProvider<T extends RepositoryConfig> {

    String getIdentity();

    /**
     * Null when the kind has no profile type of its own.
     */
    Class<? extends RepositoryProfile<T>> getProfileClass();

    /**
     * Null when the kind has no settings.
     */
    Class<T> getConfigClass();

    /**
     * Null when the kind has no settings.
     */
    RepositoryConfigManagerProvider getConfigManager();

    ResourceRepository produce(String repoName, String workRoot);
}
