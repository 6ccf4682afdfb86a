/*
 * Holds the resource module's settings in config holders: a default repository name, work roots
 * keyed by cluster node ID, repository profiles keyed by repo name, lists of fellow node IDs and
 * option strings, and shared and cacheable flags. Work-root reads and writes apply only to the
 * current node, whose ID is fetched from ClusterBridge once and then reused. Adding a fellow or an
 * option skips values that are already present. Adding a profile under a name that is already
 * stored updates the stored profile instead of replacing it.
 */
package com.fr.io.config;

import com.fr.cluster.ClusterBridge;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ColConf;
import com.fr.config.holder.impl.MapConf;
import com.fr.config.holder.impl.ObjectMapConf;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 资源管理的一些基本配置
 */
public class ResourceModuleConfig extends DefaultConfiguration implements ResourceModuleConfigProvider {

    /**
     * Filled from ConfigContext on the first getInstance call; volatile so other threads see the
     * assigned reference.
     */
    private static volatile ResourceModuleConfig instance;

    public static ResourceModuleConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ResourceModuleConfig.class);
        }
        return instance;
    }

    /**
     * 默认仓库名字
     */
    private Conf<String> repositoryName = Holders.simple(null);

    /**
     * 记录每个节点对应的当前工作根目录
     */
    private MapConf<Map<String, String>> workRoots = Holders.map(new HashMap(), String.class, String.class);

    /**
     * 要使用的仓库的配置信息，包括仓库类型，仓库名等，也可以用于配置某类仓库要使用的公共的配置信息
     */
    private ObjectMapConf<Map<String, RepositoryProfile>> profiles = Holders.objMap(new HashMap(), String.class, RepositoryProfile.class);

    /**
     * 此配置是记录每个节点对应的当前伙伴节点，也就是要同步的节点，如果某个节点不想同步，把去除某个节点身上的配置即可！！
     */
    private ColConf<Collection<String>> fellows = Holders.collection(new ArrayList(), String.class);

    /**
     * Free-form option strings; addOption and removeOption check membership first, so values added
     * through them appear at most once.
     */
    private ColConf<Collection<String>> options = Holders.collection(new ArrayList(), String.class);

    private Conf<Boolean> sharedRepository = Holders.simple(false);

    private Conf<Boolean> cacheable = Holders.simple(false);

    /**
     * Cluster ID of this node, resolved on the first getWorkRoot or setWorkRoot call and cached;
     * unlike the other fields it is a plain field, not a holder.
     */
    private String currentID;

    @Override
    public String getRepositoryName() {
        return repositoryName.get();
    }

    @Override
    public void setRepositoryName(String repositoryName) {
        this.repositoryName.set(repositoryName);
    }


    @Override
    public String getWorkRoot() {
        // isEmpty also covers null, so the first call looks up the ID and later calls reuse it.
        if (StringUtils.isEmpty(currentID)) {
            currentID = ClusterBridge.getView().getCurrent().getID();
        }
        // Returns null when no root has been set for this node's ID.
        return workRoots.get().get(currentID);
    }

    @Override
    public void setWorkRoot(String workRoot) {
        if (StringUtils.isEmpty(currentID)) {
            currentID = ClusterBridge.getView().getCurrent().getID();
        }
        // Replaces any earlier root for this node only; entries for other node IDs stay as they
        // are.
        workRoots.put(currentID, workRoot);
    }

    @Override
    public String[] getFellows() {
        Collection<String> strings = this.fellows.get();
        // Returns a new array, so changes to it do not reach the stored collection.
        return strings.toArray(new String[strings.size()]);
    }

    @Override
    public void addFellow(String fellow) {
        // The membership check keeps duplicates out: adding node A twice leaves a single A.
        if (!this.fellows.get().contains(fellow)) {
            this.fellows.add(fellow);
        }
    }

    @Override
    public void removeFellow(String fellow) {
        this.fellows.remove(fellow);
    }

    @Override
    public void removeOption(String option) {
        if (this.options.get().contains(option)) {
            this.options.remove(option);
        }
    }

    @Override
    public String[] getOptions() {
        Collection<String> strings = this.options.get();
        return strings.toArray(new String[strings.size()]);
    }

    @Override
    public void addOption(String option) {
        if (!this.options.get().contains(option)) {
            this.options.add(option);
        }
    }

    @Override
    public boolean isRepoShared() {
        return this.sharedRepository.get();
    }

    @Override
    public void setRepoShared(boolean sharedRepository) {
        this.sharedRepository.set(sharedRepository);
    }

    @Override
    public RepositoryProfile[] getProfiles() {
        // Only the map values are returned; each profile's key can be read back with getRepoName.
        return this.profiles.get().values().toArray(new RepositoryProfile[this.profiles.get().size()]);
    }

    @Override
    public void addProfile(RepositoryProfile profile) {
        // When no profile is stored under this name, the argument is stored. Otherwise the stored
        // profile runs update with the name, which reloads its work root and shared flag from the
        // installed component of that name; no fields are copied from the argument.
        RepositoryProfile current = (RepositoryProfile) this.profiles.get(profile.getRepoName());
        if (current == null) {
            this.profiles.put(profile.getRepoName(), profile);
        } else {
            current.update(profile.getRepoName());
        }
    }

    @Override
    public void removeProfile(String repoName) {
        this.profiles.remove(repoName);
    }

    @Override
    public boolean cacheable() {
        return cacheable.get();
    }

    @Override
    public void setCacheable(boolean cacheable) {
        this.cacheable.set(cacheable);
    }


}
