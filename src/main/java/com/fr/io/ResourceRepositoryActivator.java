/*
 * Starts the resource module. It wires the repository context and registers the built-in and
 * plugin repository factories. It then installs the configured repository profiles and applies the
 * main, fellow and option repositories, falling back to a local file-system repository. A plugin
 * listener registered first re-runs factory loading, installation and application when a plugin
 * providing repository factories changes its running state. stop() restores isolation mode and
 * shuts the service repositories down, but only in a local work context.
 */
package com.fr.io;

import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterTicketKey;
import com.fr.ftp.repository.FTPRepositoryFactory;
import com.fr.io.base.ResourcePaths;
import com.fr.io.base.exception.RepositoryException;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.base.provider.FactoryLoaderProvider;
import com.fr.io.base.provider.RepositoryInstallerProvider;
import com.fr.io.base.provider.RepositoryManagerProvider;
import com.fr.io.config.ResourceModuleConfig;
import com.fr.io.config.ResourceModuleConfigProvider;
import com.fr.io.context.RepositoryContextProvider;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryApplyPolicy;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.context.manager.ResourceModuleManagerTicket;
import com.fr.io.factory.FactoryLoader;
import com.fr.io.fun.ResourceRepositoryFactoryProvider;
import com.fr.io.installer.RepositoryInstaller;
import com.fr.io.lock.LockFactory;
import com.fr.io.lock.ResourceLockFactory;
import com.fr.io.manager.ServiceRepositoryManager;
import com.fr.io.repository.base.fs.FSRepositoryFactory;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.extension.Prepare;
import com.fr.plugin.ExtraClassManager;
import com.fr.plugin.context.PluginContext;
import com.fr.plugin.injectable.PluginModule;
import com.fr.plugin.manage.PluginFilter;
import com.fr.plugin.observer.PluginEvent;
import com.fr.plugin.observer.PluginEventListener;
import com.fr.plugin.observer.PluginListenerPriority;
import com.fr.plugin.observer.PluginListenerRegistration;
import com.fr.plugin.observer.PluginListenerScope;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StringUtils;
import com.fr.workspace.WorkContext;

import java.util.Set;

/**
 * 资源管理模块激活器
 */
public class ResourceRepositoryActivator extends Activator implements Prepare {


    @Override
    public void start() {

        // The listener is registered first, so plugin changes that happen after startup also reach
        // the factory, install and apply steps below.
        doReady();
        // The steps that follow use the factory loader, installer and config through
        // ResourceModuleContext, so the provider is set before any of them.
        buildContext();
        loadDefaultFactories();
        loadPluginFactories();
        installRepos();
        provideService();
        doExtra();

        FineLoggerFactory.getLogger().info("Resource module is started!");
    }

    /**
     * 将底层操作写入资源模块上下文
     */
    private void buildContext() {

        // The anonymous provider holds no state; each getter simply returns the getInstance() of
        // the matching class on every call.
        ResourceModuleContext.setRepositoryContext(new RepositoryContextProvider() {
            @Override
            public FactoryLoaderProvider getFactoryLoader() {
                return FactoryLoader.getInstance();
            }

            @Override
            public ResourceModuleConfigProvider getConfig() {
                return ResourceModuleConfig.getInstance();
            }

            @Override
            public RepositoryManagerProvider getManager() {
                return ServiceRepositoryManager.getInstance();
            }

            @Override
            public RepositoryInstallerProvider getInstaller() {
                return RepositoryInstaller.getInstance();
            }

            @Override
            public LockFactory getLockFactory() {
                return ResourceLockFactory.getInstance();
            }
        });
    }


    /**
     * 监听插件启动准备资源模块工厂加载完成
     */
    private void doReady() {

        //插件
        PluginListenerRegistration.getInstance()
                .listenRunningChanged(new PluginEventListener(PluginListenerPriority.StableFactory, PluginListenerScope.ServletContextScope) {
                    @Override
                    public void on(PluginEvent event) {
                        // Only these three steps are repeated: the default factories and the
                        // context are set up once, in start().
                        loadPluginFactories();
                        installRepos();
                        provideService();
                    }
                }, new PluginFilter() {
                    @Override
                    public boolean accept(PluginContext context) {
                        // Only plugins that contain a ResourceRepositoryFactoryProvider in the
                        // ExtraCore module trigger the reload.
                        return context.contain(PluginModule.ExtraCore, "ResourceRepositoryFactoryProvider");
                    }
                });

    }

    /**
     * 加载默认工厂
     */
    private void loadDefaultFactories() {

        // The file-system and FTP factories are always present, whatever plugins are loaded.
        ResourceModuleContext.addFactory(FSRepositoryFactory.getInstance());
        ResourceModuleContext.addFactory(FTPRepositoryFactory.getInstance());
    }

    /**
     * 加载扩展工厂
     */
    private void loadPluginFactories() {


        Set<ResourceRepositoryFactoryProvider> providers = ExtraClassManager.getInstance().getArray("ResourceRepositoryFactoryProvider");

        if (!providers.isEmpty()) {
            for (ResourceRepositoryFactoryProvider provider : providers) {
                // Each provider contributes one factory to the loader.
                ResourceModuleContext.getFactoryLoader().add(provider.getFactory());
            }
        }
    }

    /**
     * 安装仓库环境
     */
    private void installRepos() {

        // 加载用户自定义环境
        RepositoryProfile[] profiles = ResourceModuleConfig.getInstance().getProfiles();

        // A null or empty profile list skips straight to the local environment, and a profile is
        // installed only when suitable() returns true.
        if (!ArrayUtils.isEmpty(profiles)) {
            for (RepositoryProfile profile : profiles) {
                if (profile.suitable()) {
                    ResourceModuleContext.getInstaller().install(profile);
                }
            }
        }


        // 添加本地环境
        if (!ResourceModuleContext.getInstalledRepos().contains("LOCAL_ENV")) {
            ProfileFactory.create("FileSystem", "LOCAL_ENV", WorkContext.getCurrent().getPath()).install();
        }
    }

    /**
     * 应用环境提供服务
     */
    private void provideService() {

        String mainRepoName = ResourceModuleConfig.getInstance().getRepositoryName();
        String[] fellows = ResourceModuleConfig.getInstance().getFellows();
        String[] options = ResourceModuleConfig.getInstance().getOptions();

        // If the configured main repository is already current, for example on a later run
        // triggered by a plugin, the exclusive apply is skipped.
        boolean mainAsCurrent = isCurrentSet();

        // 以独占应用主仓库
        try {
            if (!mainAsCurrent) {
                ResourceModuleContext.apply(mainRepoName, RepositoryApplyPolicy.EXCLUSIVE);
                // The flag is set only after apply returns without a RepositoryException.
                mainAsCurrent = true;
            }

            // 以叠加模式应用从属仓库（只用作读取）
            if (!ArrayUtils.isEmpty(fellows)) {
                for (String fellow : fellows) {
                    ResourceModuleContext.apply(fellow, RepositoryApplyPolicy.ADDITIONAL);
                }
            }

        } catch (RepositoryException e) {

            FineLoggerFactory.getLogger().error(e.getMessage());

        } finally {

            // 本地环境作为默认服务提供者
            if (!mainAsCurrent) {
                FineLoggerFactory.getLogger().info("{} cannot provide service as main repository! Use default local env instead!", mainRepoName);

                try {
                    ResourceModuleContext.apply("LOCAL_ENV", RepositoryApplyPolicy.EXCLUSIVE);
                } catch (RepositoryException e) {
                    // ignore
                }
            }
        }

        // 以可选模式应用可选仓库
        if (!ArrayUtils.isEmpty(options)) {
            for (String option : options) {
                if (!option.equals(mainRepoName)) {
                    try {
                        ResourceModuleContext.apply(option, RepositoryApplyPolicy.SELECTABLE);

                    } catch (RepositoryException e) {
                        FineLoggerFactory.getLogger().error("{} cannot provide service as option repository!", option, e);
                    }
                }
            }
        }
    }

    /**
     * 当前选用的仓库是否为预设的主仓库
     *
     * @return 当前仓库是否为预设的主仓库
     */
    private boolean isCurrentSet() {

        String mainRepoName = ResourceModuleConfig.getInstance().getRepositoryName();

        // This returns false when the configured name is null or empty, when no repository is
        // current, or when the current one has a different name.
        return StringUtils.isNotEmpty(mainRepoName)
                && ResourceModuleContext.getRealCurrentRepo() != null
                && ResourceModuleContext.getRealCurrentRepo().getRepoName().equals(mainRepoName);
    }

    /**
     * 最后的善后设置
     */
    private void doExtra() {

        try {
            // The assert is evaluated only when assertions are enabled.
            assert ResourceModuleContext.getRealCurrentRepo() != null;
            // Only the LOCAL_ENV repository is checked against the work path.
            if (ResourceModuleContext.getRealCurrentRepo().getRepoName().equals("LOCAL_ENV")) {

                String workPath = WorkContext.getCurrent().getPath();

                String workRoot = ResourceModuleContext.getConfig().getWorkRoot();

                assert StringUtils.isNotEmpty(workPath);
                // Backslashes become forward slashes before the comparison, so "C:\fr\WEB-INF" is
                // compared as "C:/fr/WEB-INF".
                workPath = workPath.replaceAll("\\\\", "/");

                // When the configured work root is missing or differs, LOCAL_ENV is reinstalled at
                // the current work path and applied.
                if (workRoot == null || !workRoot.equals(workPath)) {
                    ProfileFactory.create("FileSystem",
                            "LOCAL_ENV", workPath).install().apply();
                }
            }

        } catch (RepositoryException e) {

            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

        // 注册一些默认配置的Path
        ResourcePaths.register("assets", true);
        ResourcePaths.register("schedule", false);
        ResourcePaths.register("reportlets", true);
        ResourcePaths.register("resources", true);
        ResourcePaths.register("dashboards", true);

        // 设置隔离模式为否
        ResourceIOUtils.setIsolationMode(false);

    }

    @Override
    public void stop() {
        // Outside a local work context, stop() leaves isolation, repositories and listeners
        // untouched.
        if (!WorkContext.getCurrent().isLocal()) {
            return;
        }

        // 重新回到隔离模式
        ResourceIOUtils.setIsolationMode(true);


        // 销毁仓库服务
        for (String repoName : ResourceModuleContext.getServiceRepos()) {
            // Each service repository is looked up by name and shut down.
            ResourceModuleContext.getRepoByName(repoName).shutDown();
        }


        // 移除资源事件监听器
        for (RepositoryEventListener e : ResourceModuleContext.getManager().getListeners()) {
            ResourceModuleContext.getManager().removeRepoEventListener(e);
        }

    }

    @Override
    public void prepare() {

        // 全局持有资源模块管理器票据
        addMutable(ClusterTicketKey.KEY, new ClusterTicket[]{ResourceModuleManagerTicket.getInstance()});
    }

}
