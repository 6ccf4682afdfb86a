/*
 * Produces local-disk repositories: the shared factory registers under FileSystemRepository's
 * identity and returns a new FileSystemRepository for each name and work root asked for, with no
 * caching of instances.
 */
package com.fr.io.repository.base.fs;

import com.fr.io.base.provider.impl.SimpleRepositoryFactory;
import com.fr.io.repository.ResourceRepository;

/**
 * Makes repositories on the local disk, identity "FileSystem".
 */
public class FSRepositoryFactory extends SimpleRepositoryFactory {

    private static final FSRepositoryFactory INSTANCE = new FSRepositoryFactory();

    public static FSRepositoryFactory getInstance() {
        return INSTANCE;
    }

    private FSRepositoryFactory() {
        super(FileSystemRepository.IDENTITY);
    }

    @Override
    public ResourceRepository produce(String repoName, String workRoot) {
        return new FileSystemRepository(repoName, workRoot);
    }
}
