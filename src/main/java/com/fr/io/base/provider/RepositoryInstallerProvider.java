package com.fr.io.base.provider;

import com.fr.io.context.info.InstalledComponent;
import com.fr.io.context.info.RepositoryProfile;

import java.util.Map;

/**
 * Installs repositories from profiles, by repository name.
 */
public interface RepositoryInstallerProvider {

    InstalledComponent install(RepositoryProfile profile);

    void uninstall(String repoName);

    Map<String, InstalledComponent> findAll();

    /**
     * Null when nothing is installed under the name.
     */
    InstalledComponent find(String repoName);
}
