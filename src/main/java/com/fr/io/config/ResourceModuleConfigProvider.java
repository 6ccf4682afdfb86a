package com.fr.io.config;

import com.fr.io.context.info.RepositoryProfile;

/**
 * 存储仓库的配置类
 */
public interface ResourceModuleConfigProvider {

    /**
     * 获取默认仓库名称
     *
     * @return 仓库名称
     */
    String getRepositoryName();

    /**
     * 设置默认仓库名称
     */
    void setRepositoryName(String repositoryName);

    /**
     * 获取当前节点的工作根路径
     *
     * @return 根路径
     */
    String getWorkRoot();

    /**
     * 设置当前节点的工作根路径
     *
     * @param workRoot 根路径
     */
    void setWorkRoot(String workRoot);

    /**
     * 获取同步节点
     *
     * @return 同步节点
     */
    String[] getFellows();

    /**
     * 添加需要同步的节点
     *
     * @param fellow 节点
     */
    void addFellow(String fellow);

    /**
     * 移除某个节点
     *
     * @param id 节点标识
     */
    void removeFellow(String id);

    /**
     * 移除某个配置
     *
     * @param id 仓库标识
     */
    void removeOption(String id);

    /**
     * 获得全部配置
     *
     * @return 配置信息
     */
    String[] getOptions();

    /**
     * 添加配置
     *
     * @param id 仓库标识
     */
    void addOption(String id);

    /**
     * 判断仓库是否共享
     *
     * @return 是否共享仓库
     */
    boolean isRepoShared();

    /**
     * 设置是否共享
     *
     * @param shared true 共享 false 非共享
     */
    void setRepoShared(boolean shared);

    /**
     * 获取所有的配置信息
     *
     * @return 配置信息
     */
    RepositoryProfile[] getProfiles();

    /**
     * 添加配置信息
     *
     * @param profile 配置信息
     */
    void addProfile(RepositoryProfile profile);

    /**
     * Removes a profile by the key it was stored under. ResourceModuleConfig stores profiles by
     * repository name.
     */
    void removeProfile(String repoName);

    /**
     * 是否需要访问缓存
     *
     * @return true 需要 false 不需要
     */
    boolean cacheable();

    /**
     * Sets whether the cache should be accessed; cacheable() returns this value.
     */
    void setCacheable(boolean cacheable);

}
