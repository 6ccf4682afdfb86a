/*
 * Static access point to the running resource module. One RepositoryContextProvider is stored in a
 * volatile field, and every other method forwards to its factory loader, config, manager,
 * installer or lock factory. Repository settings are found through the factory registered under an
 * identity. Installing goes through the installer, and putting a repository into service goes
 * through the manager under a chosen policy. setRepositoryContext must run before any other call,
 * because the getters dereference the context without a null check.
 */
package com.fr.io.context;

import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.base.provider.FactoryLoaderProvider;
import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.base.provider.RepositoryInstallerProvider;
import com.fr.io.base.provider.RepositoryManagerProvider;
import com.fr.io.config.RepositoryConfig;
import com.fr.io.config.ResourceModuleConfigProvider;
import com.fr.io.context.info.InstalledComponent;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.lock.LockFactory;
import com.fr.io.repository.ResourceRepository;

import java.util.Set;

/**
 * Reaches the parts of the running resource module.
 */
public class ResourceModuleContext {

    /**
     * Volatile so that a provider set on one thread is seen by callers on others. It is null until
     * setRepositoryContext runs, and until then each getter throws NullPointerException.
     */
    private static volatile RepositoryContextProvider context;

    /**
     * Replaces any earlier provider, and later calls through this class reach the new one.
     */
    public static void setRepositoryContext(RepositoryContextProvider provider) {
        context = provider;
    }

    public static FactoryLoaderProvider getFactoryLoader() {
        return context.getFactoryLoader();
    }

    public static ResourceModuleConfigProvider getConfig() {
        return context.getConfig();
    }

    public static RepositoryManagerProvider getManager() {
        return context.getManager();
    }

    public static RepositoryInstallerProvider getInstaller() {
        return context.getInstaller();
    }

    /**
     * The read and write locks of resource files, held across the cluster's nodes.
     */
    public static LockFactory getLockFactory() {
        return context.getLockFactory();
    }

    public static void addFactory(RepositoryFactoryProvider factory) {
        getFactoryLoader().add(factory);
    }

    public static RepositoryFactoryProvider getFactory(String identity) {
        return getFactoryLoader().get(identity);
    }

    /**
     * The settings of a repository as its factory keeps them; null when there are none.
     */
    public static RepositoryConfig getRepoConfig(String identity, String repoName) {
        RepositoryFactoryProvider factory = getFactory(identity);
        // A factory without a settings manager gives null, just as an unknown identity does, so
        // callers such as CommonRepoConfig.update only have to check one result.
        if (factory == null || factory.getConfigManager() == null) {
            return null;
        }
        return factory.getConfigManager().getConfig(repoName);
    }

    public static InstalledComponent install(RepositoryProfile profile) {
        return getInstaller().install(profile);
    }

    public static InstalledComponent getInstalledComponent(String repoName) {
        return getInstaller().find(repoName);
    }

    public static Set<String> getInstalledRepos() {
        // Only the names, taken as the keys of the installer's map of all installed repositories.
        return getInstaller().findAll().keySet();
    }

    public static void apply(String repoName, RepositoryApplyPolicy policy) throws RepositoryException {
        // EXCLUSIVE goes to switchTo and ADDITIONAL to attach; any other policy, which here can
        // only be SELECTABLE, goes to alternate. A null policy throws NullPointerException at the
        // switch.
        switch (policy) {
            case EXCLUSIVE:
                getManager().switchTo(repoName);
                break;
            case ADDITIONAL:
                getManager().attach(repoName);
                break;
            default:
                getManager().alternate(repoName);
        }
    }

    /**
     * The repository serving on top, with any layer masked over the main one.
     */
    public static ResourceRepository getCurrentRepo() {
        return context.getManager().getCurrent();
    }

    /**
     * The main repository under the masked layers: the one in service under the configured main
     * name, else the current one.
     */
    public static ResourceRepository getRealCurrentRepo() {
        // Example: if the configured name is "main" and the manager holds "main", that repository
        // is returned even when a masked layer sits on top. If no name is configured, or the
        // manager gives null for it, the result falls back to getCurrentRepo.
        String mainName = getConfig().getRepositoryName();
        ResourceRepository main = mainName == null ? null : getManager().get(mainName);
        return main == null ? getCurrentRepo() : main;
    }

    public static ResourceRepository getRepoByName(String repoName) {
        return getManager().get(repoName);
    }

    public static Set<String> getServiceRepos() {
        return getManager().getServiceRepos();
    }

    public static void addListener(RepositoryEventListener listener) {
        getManager().addRepoEventListener(listener);
    }

    public static void removeListener(RepositoryEventListener listener) {
        getManager().removeRepoEventListener(listener);
    }
}
