package com.fr.io.context;

import com.fr.io.base.provider.FactoryLoaderProvider;
import com.fr.io.base.provider.RepositoryInstallerProvider;
import com.fr.io.base.provider.RepositoryManagerProvider;
import com.fr.io.config.ResourceModuleConfigProvider;
import com.fr.io.lock.LockFactory;

/**
 * The parts of the resource module, given to ResourceModuleContext when the module starts.
 */
public interface RepositoryContextProvider {

    FactoryLoaderProvider getFactoryLoader();

    ResourceModuleConfigProvider getConfig();

    RepositoryManagerProvider getManager();

    RepositoryInstallerProvider getInstaller();

    LockFactory getLockFactory();
}
