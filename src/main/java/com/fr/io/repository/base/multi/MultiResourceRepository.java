package com.fr.io.repository.base.multi;

import com.fr.io.repository.ResourceRepository;

import java.util.Set;

/**
 * A repository made of a master and fellows it also reads from.
 */
public interface MultiResourceRepository extends ResourceRepository {

    void attach(ResourceRepository repository);

    /**
     * Removes the fellow and shuts it down.
     */
    void detach(String repoName);

    ResourceRepository getMaster();

    Set<String> getFellows();
}
