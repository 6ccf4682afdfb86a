package com.fr.io.base.provider;

import com.fr.io.repository.ResourceRepository;

/**
 * Keeps the repositories in service and which one serves now.
 */
public interface RepositoryManagerProvider {

    ResourceRepository getCurrent();
}
