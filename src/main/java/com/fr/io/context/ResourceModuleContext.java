package com.fr.io.context;

import com.fr.io.repository.ResourceRepository;

/**
 * Reaches the parts of the running resource module.
 */
public class ResourceModuleContext {

    private static volatile RepositoryContextProvider context;

    public static void setRepositoryContext(RepositoryContextProvider provider) {
        context = provider;
    }

    public static ResourceRepository getCurrentRepo() {
        return context.getManager().getCurrent();
    }
}
