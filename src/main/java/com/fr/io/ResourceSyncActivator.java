/*
 * Builds and maintains the resource sync and cache context on one background worker and keeps it
 * up to date through events. start() creates the executor, registers listeners and then builds the
 * context under a cluster lock. It waits for the build unless the repository is shared. Repository
 * switches tear the context down and rebuild it, except when switching from a shared repository to
 * a local one. Cache-mode changes restart it partly, and cluster view changes may request a
 * bootstrap sync. stop() destroys the context, removes the listeners and then shuts the executor
 * down.
 */
package com.fr.io;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterMergeView;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.event.ClusterViewEvent;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterTicketKey;
import com.fr.cluster.lock.ClusterLock;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.io.base.listener.BaseRepositoryEventListener;
import com.fr.io.base.listener.RepositoryEventListener;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.sync.CacheSyncExecutorTicket;
import com.fr.io.sync.cluster.ResourceSyncHelper;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.extension.Prepare;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ResourceSyncActivator extends Activator implements Prepare {

    /**
     * It is a single worker, so context builds run one at a time in the order they were submitted.
     */
    private ExecutorService service;

    @Override
    public void start() {
        // The executor must exist before startSyncContext() submits to it, and startSyncContext()
        // is also reached from the repository switch listener.
        service = Executors.newSingleThreadExecutor(new NamedThreadFactory(ResourceSyncActivator.class.getSimpleName()));
        startListenEvents();
        startSyncContext();
    }

    @Override
    public void stop() {
        // The context is destroyed first, then the listeners are removed, and only then is the
        // executor shut down, which interrupts any build that is still running or pending.
        stopSyncContext();
        stopListenEvents();
        service.shutdownNow();
    }

    @Override
    public void prepare() {
        // 全局持有缓存同步执行器票据
        addMutable(ClusterTicketKey.KEY, new ClusterTicket[]{CacheSyncExecutorTicket.getInstance()});
    }

    private void startSyncContext() {
        // The latch starts at 1, so await() blocks until either the shared-repo branch or the
        // build task counts it down.
        final CountDownLatch completion = new CountDownLatch(1);
        if (ResourceModuleContext.getConfig().isRepoShared()) {
            FineLoggerFactory.getLogger().info("Cache or Sync-mechanism will be built at background.");
            // With a shared repository the latch is released at once, so start() returns while the
            // build runs in the background. The task's later countDown on a zero count has no
            // effect.
            completion.countDown();
        }
        service.submit(new Runnable() {
            @Override
            public void run() {
                // The lock is obtained for this class, so builds that take the same lock run one
                // after another.
                ClusterLock lock = ClusterBridge.getLockFactory().get(ResourceSyncActivator.class);
                try {
                    lock.lock();
                    SyncCacheContext.build();
                } finally {
                    // Unlocking and counting down in finally means a failed build still releases
                    // the caller waiting on the latch for a non-shared repository.
                    lock.unlock();
                    completion.countDown();
                }
            }
        });

        try {
            completion.await();
        } catch (InterruptedException e) {
            // An interrupt is only logged: the interrupt flag is not restored and start continues.
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    private void stopSyncContext() {
        SyncCacheContext.destroy();
    }

    private final RepositoryEventListener repoSwitchListener = new BaseRepositoryEventListener() {
        // It is written in beforeSwitched and read in afterSwitched, so the two must be called in
        // that order for the same switch.
        private boolean fromShared = false;

        @Override
        public void beforeSwitched() {
            fromShared = ResourceModuleContext.getConfig().isRepoShared();
            // The context is destroyed before the repository changes.
            stopSyncContext();
        }

        @Override
        public void afterSwitched() {

            // After a switch from shared to local, the context stays destroyed and only a warning
            // is logged.
            if (switchFromSharedToLocal()) {
                FineLoggerFactory.getLogger().warn("Switched from cluster shared repo to local, please restart cluster.");
                return;
            }

            // Any other switch rebuilds the context, which blocks this caller if the new
            // repository is not shared.
            startSyncContext();
        }

        private boolean switchFromSharedToLocal() {
            return fromShared && !ResourceModuleContext.getConfig().isRepoShared();
        }
    };

    private final Listener<CacheMode> cacheModeListener = new Listener<CacheMode>() {
        @Override
        public void on(Event event, CacheMode parameter) {
            // A change of cache mode triggers a partial restart, not a full rebuild.
            SyncCacheContext.restartPartially();
        }
    };

    private final Listener<ClusterMergeView> mergeViewListener = new Listener<ClusterMergeView>() {
        @Override
        public void on(Event event, ClusterMergeView parameter) {
            // After a merge view, only nodes that are not the calibration node request a bootstrap
            // sync.
            if (!SyncCacheContext.isCurrentCalibrationNode()) {
                ResourceSyncHelper.reqBootstrapSync(SyncCacheContext.getArchitecture());
            }
        }
    };

    private final Listener<ClusterNode> nodeJoinListener = new Listener<ClusterNode>() {
        @Override
        public void on(Event event, ClusterNode parameter) {
            // A sync is requested only when the node that joined has the configured calibration
            // node ID.
            if (parameter.getID().equals(ResourceSyncConfig.getInstance().getCalibrationNode())) {
                ResourceSyncHelper.reqBootstrapSync(SyncCacheContext.getArchitecture());
            }
        }
    };

    private void startListenEvents() {
        // The repository listener is registered through ResourceModuleContext and the other three
        // as events, and stopListenEvents() removes each one the matching way.
        ResourceModuleContext.addListener(repoSwitchListener);
        listenEvent(CacheMode.CACHE_MODE_EVENT, cacheModeListener);
        listenEvent(ClusterViewEvent.NODE_JOINED, nodeJoinListener);
        listenEvent(ClusterViewEvent.MERGE_VIEW, mergeViewListener);
    }

    private void stopListenEvents() {
        EventDispatcher.stopListen(cacheModeListener);
        EventDispatcher.stopListen(nodeJoinListener);
        EventDispatcher.stopListen(mergeViewListener);
        ResourceModuleContext.removeListener(repoSwitchListener);
    }
}
