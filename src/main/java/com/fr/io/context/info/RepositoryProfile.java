/*
 * Abstract base for a named repository profile that holds a factory identity, a repo name, a
 * shared flag and work roots keyed by cluster node ID, each in a config holder tagged with an
 * identifier. Subclasses supply the typed config object. suitable checks that a factory is
 * registered for the identity and that the fields fit together. generateComponent and install turn
 * the profile into an InstalledComponent through ResourceModuleContext. update pulls the work root
 * and shared flag back from the installed component with the given name.
 */
package com.fr.io.context.info;

import com.fr.cluster.ClusterBridge;
import com.fr.common.annotations.Open;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.MapConf;
import com.fr.config.utils.UniqueKey;
import com.fr.io.base.provider.RepositoryFactoryProvider;
import com.fr.io.base.provider.Updatable;
import com.fr.io.config.RepositoryConfig;
import com.fr.io.context.ResourceModuleContext;
import com.fr.stable.StringUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 自定义的仓库配置，包含工厂名及推荐的仓库名
 */
@Open
public abstract class RepositoryProfile<T extends RepositoryConfig> extends UniqueKey implements Serializable, Updatable {

    @Identifier("identity")
    private Conf<String> identity = Holders.simple("");

    @Identifier("repoName")
    private Conf<String> repoName = Holders.simple("");

    @Identifier("shared")
    private Conf<Boolean> shared = Holders.simple(false);

    @Identifier("workroots")
    private MapConf<Map<String, String>> workroots = Holders.map(new HashMap(), String.class, String.class);

    public RepositoryProfile() {
    }

    public RepositoryProfile(String identity, String repoName, String workRoot) {
        init(identity, repoName, workRoot, false);
    }

    public RepositoryProfile(String identity, String repoName, String workRoot, T config) {
        init(identity, repoName, workRoot, false);
    }

    public RepositoryProfile(String identity, String repoName, String workRoot, boolean shared) {
        init(identity, repoName, workRoot, shared);
    }

    public RepositoryProfile(String identity, String repoName, String workRoot, boolean shared, T config) {
        init(identity, repoName, workRoot, shared);
    }

    /**
     * The work root is stored under the current node's ID, so the same profile built on two nodes
     * records the root under two different keys.
     */
    private void init(String identity, String repoName, String workRoot, boolean shared) {
        this.identity.set(identity);
        this.repoName.set(repoName);
        this.shared.set(shared);
        setWorkRoot(workRoot);
    }

    public String getIdentity() {
        return identity.get();
    }

    public void setIdentity(String identity) {
        this.identity.set(identity);
    }

    public String getRepoName() {
        return repoName.get();
    }

    public void setRepoName(String repoName) {
        this.repoName.set(repoName);
    }

    /**
     * Lookup order: this node's own root first; failing that, a shared profile gives the first
     * value the map yields; otherwise null. For example, a shared profile with roots {n1: /a}
     * queried on node n2 returns /a.
     */
    public String getWorkRoot() {
        String currentID = ClusterBridge.getView().getCurrent().getID();
        if (workroots.containsKey(currentID)) {
            return (String) workroots.get(currentID);
        }
        if (isShared()) {
            // 共享仓库时取任意一个节点的工作根路径
            for (String workroot : workroots.get().values()) {
                return workroot;
            }
        }
        return null;
    }

    public void setWorkRoot(String workRoot) {
        String currentID = ClusterBridge.getView().getCurrent().getID();
        workroots.put(currentID, workRoot);
    }

    public boolean isShared() {
        return shared.get();
    }

    public void setShared(boolean shared) {
        this.shared.set(shared);
    }

    public abstract T getConfig();

    public abstract void setConfig(T config);

    /**
     * Each holder field of the copy is reassigned to a clone of this profile's holder, not left
     * pointing at the same holder object.
     */
    @Override
    public RepositoryProfile<T> clone() throws CloneNotSupportedException {
        RepositoryProfile<T> result = (RepositoryProfile<T>) super.clone();
        result.identity = (Conf<String>) identity.clone();
        result.repoName = (Conf<String>) repoName.clone();
        result.shared = (Conf<Boolean>) shared.clone();
        result.workroots = (MapConf<Map<String, String>>) workroots.clone();
        return result;
    }

    public InstalledComponent<T> install() {
        return ResourceModuleContext.install(this);
    }

    /**
     * Needs a non-empty identity and repo name. A non-shared profile also needs a root for this
     * node, read through getWorkRoot, while a shared one needs at least one root from any node.
     * For example, a non-shared profile whose only root belongs to another node fails, because
     * getWorkRoot returns null for it.
     */
    private boolean valdate() {
        if (StringUtils.isEmpty(getIdentity())) {
            return false;
        }
        if (StringUtils.isEmpty(getRepoName())) {
            return false;
        }
        if (!isShared() && StringUtils.isEmpty(getWorkRoot())) {
            return false;
        }
        if (isShared() && workroots.get().isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean suitable() {
        // A profile whose identity has no registered factory is rejected before the field checks
        // run.
        if (ResourceModuleContext.getFactory(getIdentity()) == null) {
            return false;
        }
        return valdate();
    }

    @Override
    public final void update(String repoName) {
        // Expects a component to be installed under repoName. Its root is written under the
        // current node's ID, and the subclass config, when present, is updated with the same name.
        InstalledComponent installedComponent = ResourceModuleContext.getInstalledComponent(repoName);
        setWorkRoot(installedComponent.getWorkRoot());
        setShared(installedComponent.isShared());
        if (getConfig() != null) {
            (getConfig()).update(repoName);
        }
    }

    public final InstalledComponent<T> generateComponent() {
        // The factory is null when none is registered for the identity, which suitable checks
        // first. The work root passed on follows the getWorkRoot rules for this node.
        RepositoryFactoryProvider factory = ResourceModuleContext.getFactory(getIdentity());
        return new InstalledComponent<T>(factory, getRepoName(), getWorkRoot(), isShared());
    }
}
