package com.fr.io.base.provider.impl;

import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.config.RepositoryConfig;
import com.fr.io.config.RepositoryConfigManagerProvider;
import com.fr.io.repository.ResourceRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A factory of repositories with settings. The settings are kept here by repository name; they
 * are saved with the profiles and given back here at each install.
 */
public abstract class ConfigRepositoryFactory<T extends RepositoryConfig> implements RepositoryFactoryProvider<T> {

    private final String identity;

    private final RepositoryConfigManagerProvider configManager = new RepositoryConfigManagerProvider() {

        private final Map<String, RepositoryConfig> configs = new ConcurrentHashMap<String, RepositoryConfig>();

        @Override
        public void addConfig(String repoName, RepositoryConfig config) {
            configs.put(repoName, config);
        }

        @Override
        public void removeConfig(String repoName) {
            configs.remove(repoName);
        }

        @Override
        public RepositoryConfig getConfig(String repoName) {
            return configs.get(repoName);
        }
    };

    public ConfigRepositoryFactory(String identity) {
        this.identity = identity;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    @Override
    public RepositoryConfigManagerProvider getConfigManager() {
        return configManager;
    }

    @Override
    public ResourceRepository produce(String repoName, String workRoot) {
        return produce(repoName, workRoot, (T) configManager.getConfig(repoName));
    }

    public abstract ResourceRepository produce(String repoName, String workRoot, T config);

    /**
     * True when a repository can be reached with the settings.
     */
    public abstract boolean verifyConfig(T config);
}
