package com.fr.io.context;

import com.fr.io.base.provider.RepositoryManagerProvider;

/**
 * The parts of the resource module, given to ResourceModuleContext when the module starts.
 */
public interface RepositoryContextProvider {

    RepositoryManagerProvider getManager();
}
