package com.fr.io.fun;

import com.fr.io.base.provider.RepositoryFactoryProvider;

/**
 * Plug-in point "ResourceRepositoryFactoryProvider": a plug-in adds a kind of repository.
 */
public interface ResourceRepositoryFactoryProvider {

    RepositoryFactoryProvider getFactory();
}
