package com.fr.io.base.provider;

import com.fr.io.config.RepositoryConfig;

/**
 * The repository factories known by identity.
 */
public interface FactoryLoaderProvider {

    <T extends RepositoryConfig> void add(RepositoryFactoryProvider<T> provider);

    void remove(String identity);

    /**
     * Null when no factory has the identity.
     */
    <T extends RepositoryConfig> RepositoryFactoryProvider<T> get(String identity);
}
