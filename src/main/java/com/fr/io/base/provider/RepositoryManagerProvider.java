package com.fr.io.base.provider;

import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.repository.ResourceRepository;

import java.util.Set;

/**
 * Keeps the repositories in service and which one serves now.
 */
public interface RepositoryManagerProvider {

    ResourceRepository getCurrent();

    ResourceRepository get(String repoName);

    Set<String> getServiceRepos();

    /**
     * Makes the installed repository the one that serves, and records it as the main one.
     */
    void switchTo(String repoName) throws RepositoryException;

    /**
     * Puts the installed repository on top of the current one, leaving the main one recorded.
     */
    void mask(String repoName) throws RepositoryException;

    /**
     * Adds the installed repository as a fellow the current one also reads from.
     */
    void attach(String repoName) throws RepositoryException;

    /**
     * Offers the installed repository without making it serve.
     */
    void alternate(String repoName) throws RepositoryException;

    void discard(String repoName) throws RepositoryException;

    void addRepoEventListener(RepositoryEventListener listener);

    void removeRepoEventListener(RepositoryEventListener listener);

    RepositoryEventListener[] getListeners();
}
