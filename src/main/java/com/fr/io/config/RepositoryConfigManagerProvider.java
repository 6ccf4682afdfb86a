package com.fr.io.config;

/**
 * The settings of the repositories of one factory, by repository name.
 */
public interface RepositoryConfigManagerProvider {

    void addConfig(String repoName, RepositoryConfig config);

    void removeConfig(String repoName);

    /**
     * Null when the repository has no settings here.
     */
    RepositoryConfig getConfig(String repoName);
}
