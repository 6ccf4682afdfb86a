/*
 * Keeps an in-memory registry of installed repository components, keyed by repository name, and
 * mirrors each install or uninstall into the module configuration inside a Configurations.update
 * transaction. install first resolves the factory for the profile's identity. When the profile has
 * a config, it is registered with that factory's config manager before the component is recorded.
 * uninstall reverses these steps through the factory held by the stored component. getInstance
 * exposes one shared instance.
 */
package com.fr.io.installer;

import com.fr.config.Configuration;
import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.base.provider.RepositoryInstallerProvider;
import com.fr.io.config.RepositoryConfigManagerProvider;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.InstalledComponent;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.log.FineLoggerFactory;
import com.fr.transaction.Configurations;
import com.fr.transaction.Worker;

import java.util.HashMap;
import java.util.Map;

public class RepositoryInstaller implements RepositoryInstallerProvider {
    private static final RepositoryInstallerProvider instance = new RepositoryInstaller();

    private Map<String, InstalledComponent> installedComponents;

    public RepositoryInstaller() {
        installedComponents = new HashMap<String, InstalledComponent>();
    }

    public static RepositoryInstallerProvider getInstance() {
        return instance;
    }

    @Override
    public InstalledComponent install(final RepositoryProfile profile) {
        // Fails before any state or configuration changes when no factory is registered for the
        // identity.
        final RepositoryFactoryProvider factory = ResourceModuleContext.getFactory(profile.getIdentity());
        if (factory == null) {
            throw new RuntimeException("No proper Factory: " + profile.getIdentity() + " available!");
        }

        // A name that is already installed is only logged; the put inside the worker then replaces
        // the old component.
        if (installedComponents.containsKey(profile.getRepoName())) {
            FineLoggerFactory.getLogger().debug("Installed repository: {} will be covered!", profile.getRepoName());
        }
        // Generated outside the worker so the same instance can be stored in the map and returned
        // to the caller.
        final InstalledComponent component = profile.generateComponent();
        Configurations.update(new Worker() {
            @Override
            public void run() {
                if (profile.getConfig() != null) {
                    factory.getConfigManager().addConfig(profile.getRepoName(), profile.getConfig());
                }
                installedComponents.put(profile.getRepoName(), component);
                ResourceModuleContext.getConfig().addProfile(profile);
            }

            @Override
            public Class<? extends Configuration>[] targets() {
                // Declares the module configuration class as the one this transaction updates.
                return new Class[] {ResourceModuleContext.getConfig().getClass()};
            }
        });
        return component;
    }

    @Override
    public void uninstall(final String repoName) {
        Configurations.update(new Worker() {
            @Override
            public void run() {
                // Names that are not installed make uninstall a no-op, with no exception and no
                // configuration change.
                if (installedComponents.containsKey(repoName)) {
                    RepositoryConfigManagerProvider configManager = installedComponents
                            .get(repoName)
                            .getFactory()
                            .getConfigManager();
                    if (configManager != null) {
                        configManager.removeConfig(repoName);
                    }
                    ResourceModuleContext.getConfig().removeProfile(repoName);
                    RepositoryInstaller.this.installedComponents.remove(repoName);
                }
            }

            @Override
            public Class<? extends Configuration>[] targets() {
                return new Class[] {ResourceModuleContext.getConfig().getClass()};
            }
        });

    }

    @Override
    public Map<String, InstalledComponent> findAll() {
        // Returns the internal map itself rather than a copy, so callers see later installs and
        // removals.
        return installedComponents;
    }

    @Override
    public InstalledComponent find(String repoName) {
        if (installedComponents.containsKey(repoName)) {
            return installedComponents.get(repoName);
        }
        // Absent names yield null rather than an exception.
        return null;
    }
}
