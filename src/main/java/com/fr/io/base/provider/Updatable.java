package com.fr.io.base.provider;

/**
 * Refreshes itself from what is installed under a repository name.
 */
public interface Updatable {

    void update(String repoName);
}
