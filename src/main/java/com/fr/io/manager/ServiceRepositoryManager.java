/*
 * Tracks which repository serves requests (current) and keeps every offered repository by name in
 * a concurrent map. switchTo, mask, attach and alternate each look up the installed component and
 * call offer to obtain a repository instance. They register that instance in the map and, except
 * for mask, persist the change to the module configuration through Configurations.update. discard
 * reverses these steps. Each operation brackets its work with before and after events on the
 * shared listener support, and get resolves names against current first and then the map.
 */
package com.fr.io.manager;

import com.fr.config.Configuration;
import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.base.listener.RepositoryEventSupport;
import com.fr.io.base.provider.RepositoryManagerProvider;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.InstalledComponent;
import com.fr.io.repository.FellowRepository;
import com.fr.io.repository.HybridResourceRepository;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.multi.MultiResourceRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.transaction.Configurations;
import com.fr.transaction.Worker;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRepositoryManager implements RepositoryManagerProvider {
    private static final RepositoryManagerProvider instance = new ServiceRepositoryManager();

    private RepositoryEventSupport support;

    /**
     * Holds offered repositories: every switched-to or masked repository, plus each alternate and
     * attached fellow. Former currents stay here after a switch or mask.
     */
    private Map<String, ResourceRepository> alternateMap;
    /**
     * Null until the first switchTo or mask; attach may replace it with a hybrid wrapper.
     */
    private ResourceRepository current;

    public ServiceRepositoryManager() {
        this.support = new RepositoryEventSupport();
        this.alternateMap = new ConcurrentHashMap<String, ResourceRepository>();
    }

    public static RepositoryManagerProvider getInstance() {
        return instance;
    }


    @Override
    public ResourceRepository getCurrent() {
        return current;
    }

    @Override
    public ResourceRepository get(String repoName) {
        if (StringUtils.isEmpty(repoName)) {
            FineLoggerFactory.getLogger().error("repo name cannot be empty!");
            return null;
        }
        if (current != null && repoName.equals(current.getRepoName())) {
            return current;
        }
        if (alternateMap.containsKey(repoName)) {
            return alternateMap.get(repoName);
        }
        // The error is logged only when the map is non-empty, so lookups made before anything is
        // offered return null quietly.
        if (!alternateMap.isEmpty()) {
            FineLoggerFactory.getLogger().error("{} is not exist for service!", repoName);
        }
        return null;
    }

    @Override
    public Set<String> getServiceRepos() {
        // A live key view of the concurrent map, so it reflects later changes.
        return alternateMap.keySet();
    }

    @Override
    public void switchTo(final String repoName) throws RepositoryException {
        // Fires before the installed check, so a missing component leaves listeners with a
        // before-switch event and no matching switched event.
        support.fireBeforeSwitched();
        final InstalledComponent installedComponent = ResourceModuleContext.getInstalledComponent(repoName);
        if (installedComponent == null) {
            throw new RepositoryException("The component \"" + repoName + "\" is not installed, can not be switched to!");
        }
        final String toName = installedComponent.getRepoName();

        final String configWorkRoot = installedComponent.getWorkRoot();
        final boolean shared = installedComponent.isShared();
        // Configuration changes only when the component has a work root; otherwise only the
        // in-memory current changes.
        if (StringUtils.isNotEmpty(configWorkRoot)) {
            Configurations.update(new Worker() {
                @Override
                public void run() {
                    ResourceModuleContext.getConfig().setWorkRoot(configWorkRoot);
                    ResourceModuleContext.getConfig().setRepoShared(shared);
                    ResourceModuleContext.getConfig().setRepositoryName(toName);
                }

                @Override
                public Class<? extends Configuration>[] targets() {
                    return new Class[] {ResourceModuleContext.getConfig().getClass()};
                }
            });
        }
        // Re-switching to the current name shuts the old instance down, and the put below replaces
        // it. A different name keeps the old current reachable in the map.
        if (current != null) {
            if (current.getRepoName().equals(repoName)) {
                current.shutDown();
            } else {
                alternateMap.put(current.getRepoName(), current);
            }
        }

        ResourceRepository repository = installedComponent.offer();
        alternateMap.put(repoName, repository);
        // Computed before current is replaced; switching from "a" to "b" logs "Repository switch
        // from a to b success!".
        String fromName = current == null ? "" : " from " + current.getRepoName();
        current = repository;
        FineLoggerFactory.getLogger().info("Repository switch{} to {} success!", fromName, repository.getRepoName());
        support.fireSwitched();
    }

    @Override
    public void mask(String repoName) throws RepositoryException {
        support.fireBeforeMasked();
        final InstalledComponent installedComponent = ResourceModuleContext.getInstalledComponent(repoName);
        if (installedComponent == null) {
            throw new RepositoryException("The component \"" + repoName + "\" is not installed, can not be switched to!");
        }
        final String toName = installedComponent.getRepoName();
        ResourceRepository repository = installedComponent.offer();
        // Unlike switchTo, this writes no configuration and never shuts the previous current down;
        // it only stays available in the map.
        if (current != null) {
            alternateMap.put(current.getRepoName(), current);
        }
        alternateMap.put(repoName, repository);
        // Empty when nothing was current, so the log then names no masked repository.
        String previousName = current == null ? "" : current.getRepoName();
        current = repository;
        FineLoggerFactory.getLogger().info("Repository {} was masked by {} success!", previousName, current.getRepoName());
        support.fireMasked();
    }

    @Override
    public void attach(String repoName) throws RepositoryException {
        support.fireBeforeAttached();
        InstalledComponent installedComponent = ResourceModuleContext.getInstalledComponent(repoName);
        if (installedComponent == null) {
            throw new RepositoryException("Repository \"" + repoName + "\" is not installed!");
        }
        final ResourceRepository fellow = installedComponent.offer();
        // Registered even when there is no current, in which case the fellow is neither wrapped in
        // nor recorded in configuration.
        alternateMap.put(repoName, fellow);
        if (current != null) {
            // A multi repository gains the fellow in place; any other current is replaced by a
            // hybrid that combines it with the fellow.
            if (current instanceof MultiResourceRepository) {
                ((MultiResourceRepository)current).attach(FellowRepository.create(fellow));
            } else {
                current = new HybridResourceRepository(current, FellowRepository.create(fellow));
            }

            Configurations.update(new Worker() {
                @Override
                public void run() {
                    ResourceModuleContext.getConfig().addFellow(fellow.getRepoName());
                }

                @Override
                public Class<? extends Configuration>[] targets() {
                    return new Class[] {ResourceModuleContext.getConfig().getClass()};
                }
            });
        }
        FineLoggerFactory.getLogger().info("Repository {} is attached to {}", repoName, current == null ? null : current.getRepoName());
        support.fireAttached();
    }

    @Override
    public void alternate(final String repoName) throws RepositoryException {
        support.fireBeforeOffered();
        InstalledComponent installedComponent = ResourceModuleContext.getInstalledComponent(repoName);
        if (installedComponent == null) {
            throw new RepositoryException("Repository \"" + repoName + "\" is not installed!");
        }
        // Only the map and the configured options change; current is left untouched.
        ResourceRepository repository = installedComponent.offer();
        alternateMap.put(repoName, repository);
        Configurations.update(new Worker() {
            @Override
            public void run() {
                ResourceModuleContext.getConfig().addOption(repoName);
            }

            @Override
            public Class<? extends Configuration>[] targets() {
                return new Class[] {ResourceModuleContext.getConfig().getClass()};
            }
        });
        FineLoggerFactory.getLogger().info("Repository {} is offered!", repoName);
        support.fireOffered();
    }

    @Override
    public void discard(final String repoName) throws RepositoryException {
        // Requires a current repository. Discarding it is refused while it is the configured
        // serving repository, or while no repository is configured to fall back to; otherwise
        // current falls back to the configured one from the map.
        if (repoName.equals(current.getRepoName())) {
            String repositoryName = ResourceModuleContext.getConfig().getRepositoryName();
            if (StringUtils.isNotEmpty(repositoryName)) {
                if (repositoryName.equals(repoName)) {
                    throw new RepositoryException("Can not remove repository " + repoName + ", for it's providing service!");
                } else {
                    // For example, with current "b" and configured name "a", discarding "b" makes
                    // the map's "a" entry current before "b" is removed.
                    current = alternateMap.get(repositoryName);
                }
            } else {
                throw new RepositoryException("Can not remove repository " + repoName + ", for it's providing service!");
            }
        }

        // A name absent from the map ends here, with no events and no configuration change.
        final ResourceRepository discard = alternateMap.remove(repoName);
        if (discard != null) {
            support.fireBeforeDiscarded();
            Configurations.update(new Worker() {
                @Override
                public void run() {
                    // Shutdown runs inside the transaction together with the configuration edits.
                    discard.shutDown();
                    // A multi current detaches the name and drops it from configured fellows only
                    // if it is one of its fellows. Otherwise, with a multi current, configuration
                    // stays unchanged, and any other current drops the name from configured
                    // options.
                    if (current instanceof MultiResourceRepository) {
                        if (((MultiResourceRepository) current).getFellows().contains(repoName)) {
                            ((MultiResourceRepository) current).detach(repoName);
                            ResourceModuleContext.getConfig().removeFellow(repoName);
                        }
                    } else {
                        ResourceModuleContext.getConfig().removeOption(repoName);
                    }

                }

                @Override
                public Class<? extends Configuration>[] targets() {
                    return new Class[] {ResourceModuleContext.getConfig().getClass()};
                }
            });
            FineLoggerFactory.getLogger().info("Repository {} is discarded!", repoName);
            support.fireDiscarded();
        }
    }

    @Override
    public void addRepoEventListener(RepositoryEventListener listener) {
        support.addListener(listener);
    }

    @Override
    public void removeRepoEventListener(RepositoryEventListener listener) {
        support.removeListener(listener);
    }

    @Override
    public RepositoryEventListener[] getListeners() {
        List listeners = support.getListeners();
        // The target array is sized from the first getListeners call, and toArray fills it from a
        // second call.
        return support.getListeners().toArray(new RepositoryEventListener[listeners.size()]);
    }
}
