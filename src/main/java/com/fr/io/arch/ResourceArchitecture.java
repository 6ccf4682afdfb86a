/*
 * Builds a resource architecture on a repository and chooses how changes in it are detected. With
 * JDK watching, a ResourceWatcher bound to this architecture is the monitor. Otherwise, each
 * observer supplied by the base class gets a listener that invalidates the SyncCacheContext cache
 * entry for a changed or deleted path, and a ManualModificationMonitor that scans those same
 * observers becomes the monitor.
 */
package com.fr.io.arch;

import com.fr.io.SyncCacheContext;
import com.fr.io.base.arch.BaseResourceArchitecture;
import com.fr.io.base.arch.ModificationMonitorProvider;
import com.fr.io.base.watch.ResourceWatcher;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.monitor.BaseResourceAlterationListener;
import com.fr.io.monitor.ResourceAlterationObserver;
import com.fr.io.repository.ResourceRepository;

import java.util.List;

/**
 * 提供具体的资源架构
 */
public class ResourceArchitecture extends BaseResourceArchitecture {

    //监控器
    private final transient ModificationMonitorProvider monitor;

    /**
     * 创建资源架构的实例，使用手动监控
     *
     * @param dependency   作为数据源的仓库实例
     */
    public ResourceArchitecture(ResourceRepository dependency) {
        // Defaults to the manual monitor.
        this(dependency, false);
    }

    /**
     * 创建资源架构的实例
     * 将使用 JDK 的文件监控或使用 {@link ManualModificationMonitor} 内置监控机制。
     *
     * @param dependency   作为数据源的仓库实例
     * @param useJdkWatch  是否使用 JDK 的文件监控，若开启，则使用 ResourceWatcher 通知资源更改
     */
    public ResourceArchitecture(ResourceRepository dependency, boolean useJdkWatch) {
        super(dependency, useJdkWatch);
        // The same flag is also passed to the superclass constructor, so the base class sees the
        // chosen mode as well.
        if (useJdkWatch) {
            this.monitor = new ResourceWatcher(this);
        } else {
            // One stateless listener instance is shared by all observers.
            ManualModificationListener listener = new ManualModificationListener();
            // The listener is added before the monitor is built, so it is already attached when
            // the first manual scan runs.
            List<ResourceAlterationObserver> defaultObservers = super.getObservers();
            for (ResourceAlterationObserver observer : defaultObservers) {
                observer.addListener(listener);
            }
            // The monitor receives the same observer objects that now carry the invalidation
            // listener.
            this.monitor = new ManualModificationMonitor(
                    defaultObservers.toArray(new ResourceAlterationObserver[0])
            );
        }
    }

    @Override
    public ModificationMonitorProvider getMonitor() {
        return monitor;
    }

    /**
     * 文件修改或删除时，使 SyncCacheContext 中对应的缓存失效
     */
    private static class ManualModificationListener extends BaseResourceAlterationListener {

        @Override
        public void onFileChange(String path) {
            // The second argument is false for both change and delete; created files trigger no
            // invalidation because onFileCreate is not overridden.
            SyncCacheContext.invalidateCache(ResourceElementKey.createFromKey(path), false);
        }

        @Override
        public void onFileDelete(String path) {
            SyncCacheContext.invalidateCache(ResourceElementKey.createFromKey(path), false);
        }
    }
}
