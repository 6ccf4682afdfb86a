/*
 * Stacks up to three repository layers over the current resource repository: an architecture
 * barrier layer, an Ehcache-backed cache layer and a cluster sync layer. Each layer is installed
 * from a profile and then masked onto the current repo. build creates the layers in arch, cache,
 * sync order, and destroy removes them in reverse. The static layer names are what the stop
 * methods use to discard and uninstall, and they are cleared afterwards so a repeated stop skips
 * that part. The class also chooses the calibration node and writes this node's resource
 * consistency state into its cluster trait.
 */
package com.fr.io;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.core.consistence.ConsistentMessage;
import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.member.ClusterMemberModule;
import com.fr.collections.api.FineTokenLimiter;
import com.fr.collections.standalone.StandaloneTokenLimiter;
import com.fr.ehcache.EhCacheFactory;
import com.fr.ehcache.manager.FineCacheManager;
import com.fr.io.arch.ResourceArchitecture;
import com.fr.io.arch.repository.ArchBarrierRepositoryFactory;
import com.fr.io.base.arch.ResourceArchitectureProvider;
import com.fr.io.base.exception.RepositoryException;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.cache.config.ResourceCacheConfig;
import com.fr.io.cache.config.ResourceCacheManagerConfig;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.cache.repository.EhCacheRepositoryFactory;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.context.info.ProfileFactory;
import com.fr.io.context.info.RepositoryProfile;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.sync.CacheSyncExecutorTicket;
import com.fr.io.sync.cluster.ResourceSyncHelper;
import com.fr.io.sync.cluster.ResourceSyncManager;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.io.sync.repository.SyncRepoManager;
import com.fr.io.sync.repository.SyncRepository;
import com.fr.io.sync.repository.SyncRepositoryFactory;
import com.fr.locale.InterProviderFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.message.BaseMessage;
import com.fr.message.impl.BaseMessagePoolImpl;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.JChannel;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncCacheContext {
    /**
     * Combined with the current repo name, these give the layer names: for a repo named R the
     * layers are ARCH_R, SYNC_R, and R_RTO in ACTIVE cache mode or R_CACHE in any other mode.
     */
    private static final String ARCH_PREFIX = "ARCH_";
    private static final String SYNC_PREFIX = "SYNC_";
    private static final String CACHE_SUFFIX = "_CACHE";
    private static final String RTO_SUFFIX = "_RTO";
    /**
     * All state is static and volatile, because it is written inside the synchronized build and
     * stop methods but read without locking by the public getters.
     */
    private static volatile ResourceArchitectureProvider architecture;
    private static volatile FineCacheManager cacheManager;
    private static volatile ResourceRepository cacheSubRepo;
    private static volatile String archRepoName;
    private static volatile String syncRepoName;
    private static volatile String cacheRepoName;

    static {
        // Registers the three layer factories when the class is first initialized, which always
        // happens before any build or stop method in this class can run.
        ResourceModuleContext.getFactoryLoader().add(ArchBarrierRepositoryFactory.getInstance());
        ResourceModuleContext.getFactoryLoader().add(EhCacheRepositoryFactory.getInstance());
        ResourceModuleContext.getFactoryLoader().add(SyncRepositoryFactory.getInstance());
    }

    /**
     * Order matters here. Each mask changes what getCurrentRepo returns, so every later layer
     * wraps the earlier one. buildSync also uses the architecture that buildArch created.
     */
    public static void build() {
        buildArch();
        buildCache();
        buildSync();
    }

    /**
     * Tears the layers down in the reverse of build order, so the topmost layer is discarded
     * first.
     */
    public static void destroy() {
        stopSync();
        stopCache();
        stopArch();
    }

    /**
     * Keeps the existing architecture object and only re-masks its repository name, then rebuilds
     * cache and sync on top. If no arch layer was built, architect does nothing.
     */
    public static void restartPartially() {
        stopSync();
        stopCache();
        architect();
        buildCache();
        buildSync();
    }

    public static ResourceArchitectureProvider getArchitecture() {
        return architecture;
    }

    /**
     * When caching is off, cacheManager is null and the lookup throws. The exception is logged and
     * null is returned, which is why callers such as invalidateCache check for null.
     */
    public static Ehcache getCache() {
        try {
            return cacheManager.getCache(ResourceCacheConfig.getInstance().getName());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

        return null;
    }

    public static ResourceRepository getCacheSubRepo() {
        return cacheSubRepo;
    }

    /**
     * The arch layer is built in cluster mode or when caching is on. Any failure is only logged,
     * so fields set before the failure keep their values.
     */
    private static synchronized void buildArch() {
        try {
            if (shouldBuildArch()) {
                ResourceRepository current = ResourceModuleContext.getCurrentRepo();
                // The monitor flag is true only when caching is enabled and the repo is not
                // shared.
                architecture = new ResourceArchitecture(current, shouldAutoMonitor());
                archRepoName = ARCH_PREFIX + current.getRepoName();
                RepositoryProfile profile = ProfileFactory
                        .create("ARCH", archRepoName, current.getWorkRoot());
                ResourceModuleContext.getInstaller().install(profile);
                architect();
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

    }

    /**
     * Also used by restartPartially to put the arch layer back over the repo after the upper
     * layers were discarded.
     */
    private static synchronized void architect() {
        try {
            if (StringUtils.isNotEmpty(archRepoName)) {
                ResourceModuleContext.getManager().mask(archRepoName);
            }
        } catch (RepositoryException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }

    }

    private static synchronized void buildCache() {
        if (shouldCacheResource()) {
            try {
                // The new manager is registered with the factory before the cache is created. The
                // cache is created under the ResourceCacheConfig name that getCache later looks
                // up.
                cacheManager = new FineCacheManager(ResourceCacheManagerConfig.getInstance());
                EhCacheFactory.addCacheManager(cacheManager);
                EhCacheFactory.createCache(cacheManager.getName(), ResourceCacheConfig.getInstance());
                ResourceRepository current = ResourceModuleContext.getCurrentRepo();
                // Captured before the mask below, so this is the repository beneath the cache
                // layer, not the cache layer itself.
                cacheSubRepo = current;
                cacheRepoName = current.getRepoName()
                        + (getCacheMode() == CacheMode.ACTIVE ? RTO_SUFFIX : CACHE_SUFFIX);
                RepositoryProfile profile = ProfileFactory
                        .create("EhCache", cacheRepoName, current.getWorkRoot());
                ResourceModuleContext.getInstaller().install(profile);
                ResourceModuleContext.getManager().mask(cacheRepoName);
            } catch (RepositoryException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    /**
     * When sync applies, the sync layer is masked first and the current repo is then cast to
     * SyncRepository. The helper gets a repo manager built from that layer and the layer it wraps,
     * plus a sync manager bound to the new channel.
     */
    private static synchronized void buildSync() {
        try {
            if (shouldSyncResource()) {
                ResourceRepository current = ResourceModuleContext.getCurrentRepo();
                syncRepoName = SYNC_PREFIX + current.getRepoName();
                RepositoryProfile profile = ProfileFactory
                        .create("SYNC", syncRepoName, current.getWorkRoot());
                ResourceModuleContext.getInstaller().install(profile);
                ResourceModuleContext.getManager().mask(syncRepoName);
                JChannel channel = initChannel();
                SyncRepository repo = (SyncRepository) ResourceModuleContext.getCurrentRepo();
                ResourceSyncHelper.setRepoManager(new SyncRepoManager(repo.getSub(), repo));
                ResourceSyncHelper.setSyncManager(new ResourceSyncManager(channel));
                ResourceSyncHelper.startListen();
                // The calibration node starts its own monitor. Every other node instead requests a
                // bootstrap sync through the helper, passing the architecture that buildArch set
                // up in cluster mode.
                if (isCurrentCalibrationNode()) {
                    FineLoggerFactory.getLogger().info("Current node is Calibration Node");
                    architecture.getMonitor().start();
                } else {
                    ResourceSyncHelper.reqBootstrapSync(architecture);
                }
            } else {
                // A true result here implies caching is on, so buildArch has created the
                // architecture.
                if (shouldAutoMonitor()) {
                    architecture.getMonitor().start();
                }
                /*
                 * 重新打开集群时, 集群数据得到重载就可以设为正确,
                 * 但不集群时无法同步,如果之前标记了该属性不在集群状态下应该去除
                 */
                NodeTrait self = ClusterBridge.getView().getCurrent().getTrait(NodeTrait.Type.CONSISTENCE);

                // The trait is written back only when a RESOURCES entry was actually removed,
                // which avoids a persistence call when there was nothing to clear.
                if (null != self) {
                    @SuppressWarnings("unchecked")
                    final Map<String, ConsistentMessage> consistence = (Map<String, ConsistentMessage>) self.get();
                    if (null != consistence && null != consistence.remove("RESOURCES")) {

                        ClusterMemberModule.getClusterPersistence().updateNodeTrait(MachineMarker.currentID(), self);
                    }
                }
            }
        } catch (RepositoryException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * The repo is discarded from the manager before it is uninstalled. The cache manager is shut
     * down even when no cache repo name was recorded.
     */
    private static synchronized void stopCache() {
        try {
            if (StringUtils.isNotEmpty(cacheRepoName)) {
                ResourceModuleContext.getManager().discard(cacheRepoName);
                ResourceModuleContext.getInstaller().uninstall(cacheRepoName);
                cacheRepoName = null;
            }
            destroyCacheManager();
        } catch (Exception e) {
           FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Like stopCache, but the exception is logged without its stack trace.
     */
    private static synchronized void stopArch() {
        try {
            if (StringUtils.isNotEmpty(archRepoName)) {
                ResourceModuleContext.getManager().discard(archRepoName);
                ResourceModuleContext.getInstaller().uninstall(archRepoName);
                archRepoName = null;
            }
            destroyArchitecture();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage());
        }

    }

    /**
     * The helper is destroyed whether or not a sync repo had been installed.
     */
    private static synchronized void stopSync() {
        try {
            if (StringUtils.isNotEmpty(syncRepoName)) {
                ResourceModuleContext.getManager().discard(syncRepoName);
                ResourceModuleContext.getInstaller().uninstall(syncRepoName);
                syncRepoName = null;
            }
            destroySyncHelper();
        } catch (Exception e) {
           FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    private static void destroyArchitecture() {
        if (architecture != null) {
            architecture.destroy();
            architecture = null;
        }
    }

    private static void destroyCacheManager() {
        if (cacheManager != null) {
            cacheManager.shutdown();
            cacheManager = null;
        }
    }

    private static void destroySyncHelper() {
        ResourceSyncHelper.destroy();
    }

    /**
     * Querying can also assign the role. If no calibration node is configured, this node writes
     * its own ID through a config transaction and then compares. For example, with an empty
     * setting, node A stores A and gets true, and a later call from node B gets false.
     */
    public static boolean isCurrentCalibrationNode() {
        if (StringUtils.isEmpty(ResourceSyncConfig.getInstance().getCalibrationNode())) {
            Configurations.update(new WorkerAdaptor(ResourceSyncConfig.class) {
                @Override
                public void run() {
                    ResourceSyncConfig.getInstance().setCalibrationNode(MachineMarker.currentID());
                            FineLoggerFactory.getLogger()
                                    .info("{} is set as file sync calibration node.", MachineMarker.currentID());
                }
            });
        }
        return MachineMarker.currentID().equals(ResourceSyncConfig.getInstance().getCalibrationNode());
    }

    /**
     * After clearing, the next isCurrentCalibrationNode call from any node claims the role again.
     */
    public static void resetCalibrationNode() {
        Configurations.update(new WorkerAdaptor(ResourceSyncConfig.class) {
            @Override
            public void run() {
                ResourceSyncConfig.getInstance().setCalibrationNode(StringUtils.EMPTY);
                FineLoggerFactory.getLogger().info("Calibration node clear, it will be set once cluster open.");
            }
        });
    }

    // 初始化 jgroups 通道
    private static JChannel initChannel() {
        // A failed connect is only logged, and the channel is returned either way.
        JChannel channel = JChannelFactory.build(ProtocolStackType.FILE_SYNC);
        try {
            channel.connect(ProtocolStackType.FILE_SYNC.getName());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return channel;
    }

    /**
     * Only PASSIVE and ACTIVE enable the cache layer, and every other mode disables it.
     */
    private static boolean shouldCacheResource() {
        CacheMode mode = ResourceCacheConfig.getInstance().getMode();
        switch (mode) {
            case PASSIVE:
            case ACTIVE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Sync needs cluster mode and a repo that is not shared, since a shared repo is already the
     * same for every node.
     */
    private static boolean shouldSyncResource() {
        if (!ClusterBridge.isClusterMode()) {
            FineLoggerFactory.getLogger().debug("Not cluster mode, no sync needed.");
            return false;
        }

        if (ResourceModuleContext.getConfig().isRepoShared()) {
            FineLoggerFactory.getLogger().debug("Current repo is cluster shared, no sync needed.");
            return false;
        }

        return true;
    }

    /**
     * The arch layer is needed by either feature: cluster sync uses its monitor and bootstrap, and
     * caching uses its monitor.
     */
    private static boolean shouldBuildArch() {
        return ClusterBridge.isClusterMode() || shouldCacheResource();
    }

    private static boolean shouldAutoMonitor() {
        return shouldCacheResource() && !ResourceModuleContext.getConfig().isRepoShared();
    }

    /**
     * The flag lives in an AtomicBoolean because the anonymous worker can only capture final
     * variables. The executor is told about the new mode only after the transaction, and only if
     * it changed. For example, setting PASSIVE while already PASSIVE logs "not changed" and leaves
     * the executor alone.
     */
    public static void setCacheMode(final CacheMode mode) {
        final AtomicBoolean setDone = new AtomicBoolean(false);
        Configurations.update(new WorkerAdaptor(ResourceCacheConfig.class) {
            @Override
            public void run() {
                if (mode != getCacheMode()) {
                    ResourceCacheConfig.getInstance().setMode(mode);
                    FineLoggerFactory.getLogger().info("CACHE MODE {} IS SET.", mode);
                    setDone.set(true);
                } else {
                    FineLoggerFactory.getLogger().info("CACHE MODE IS NOT CHANGED.");
                }
            }
        });
        if (setDone.get()) {
            try {
                CacheSyncExecutorTicket.getInstance().getExecutor().setCacheMode(mode);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    public static CacheMode getCacheMode() {
        return ResourceCacheConfig.getInstance().getMode();
    }

    /**
     * Depends on build having created the architecture, because it calls the monitor's check
     * directly.
     */
    public static void refreshCache() throws Exception {
        getArchitecture().getMonitor().check();
    }

    /**
     * Does nothing when no cache exists. With skipSelf set, keys that come from this node are left
     * alone. removeQuiet drops the entry without notifying cache listeners.
     */
    public static void invalidateCache(ResourceElementKey key, boolean skipSelf) {
        Ehcache cache = getCache();
        if (null != cache) {
            if (key.fromSelf() && skipSelf) {
                return;
            }
            FineLoggerFactory.getLogger().info("Resource cache of {} is invalidated.", key.getKeyPath());
            cache.removeQuiet(key);
        }
    }

    /**
     * Localizes the template with args and inserts the text as a new message in the message pool.
     */
    public static void alertException(String templateStr, String... args) {
        BaseMessagePoolImpl.getInstance().insertMessage(
                BaseMessage.createBaseMessage(InterProviderFactory.getProvider().getLocText(templateStr, args), null));
    }

    /**
     * Records this node's sync result under the RESOURCES key of its consistence trait. An empty
     * failure set means correct with message "OK". A non-empty set means a localized failure text,
     * logged and reported with rate limiting. The calibration node never records a result.
     */
    public static void setCurrentNodeConsistenceMsg(Set<String> failure) {
        StringBuilder message = new StringBuilder();
        if (isCurrentCalibrationNode()) {
            FineLoggerFactory.getLogger().error("Can't be, you must kidding.");
            return;
        }
        boolean correct = failure.isEmpty();
        if (!correct) {
            message.append(StringUtils.messageFormat(InterProviderFactory
                    .getProvider()
                    .getLocText("Fine-Core_Resource_sync_failed", ClusterBridge.getView().getCurrent().getName())));
            FineLoggerFactory.getLogger().error(message.toString());
            ConsistenceMessagePublisher.getInstance().report();
        } else {
            message.append("OK");
        }
        ClusterNode calibrationNode = ClusterBridge.getView().getNodeById(ResourceSyncConfig.getInstance().getCalibrationNode());
        NodeTrait self = ClusterBridge.getView().getCurrent().getTrait(NodeTrait.Type.CONSISTENCE);
        @SuppressWarnings("unchecked")
        Map<String, ConsistentMessage> consistence = (Map<String, ConsistentMessage>) self.get();
        if (null == consistence) {
            consistence = new HashMap<String, ConsistentMessage>();
            // the new map goes into the trait that is written back below
            self = new NodeTrait(consistence);
        }
        // If a stored entry is already correct and the new result is also correct, the method
        // returns without writing. Any change, or a repeated failure, updates the entry and
        // persists the trait.
        ConsistentMessage keyConMsg = consistence.get("RESOURCES");
        if (null == keyConMsg) {
            keyConMsg = new ConsistentMessage(calibrationNode, ClusterBridge.getView().getCurrent(), correct, message.toString());
        } else {
            if (keyConMsg.isCorrect() && correct) {
                return;
            }
            keyConMsg.setCorrect(correct);
            keyConMsg.setMessage(message.toString());
        }
        consistence.put("RESOURCES", keyConMsg);

        ClusterMemberModule.getClusterPersistence().updateNodeTrait(MachineMarker.currentID(), self);
    }

    /**
     * Throttles the user-visible alert for sync failures, so a burst of failed syncs does not
     * flood the message pool.
     */
    private static class ConsistenceMessagePublisher {

        public static ConsistenceMessagePublisher getInstance() {
            return ConsistenceMessagePublisher.InstanceHolder.instance;
        }

        /**
         * Set up in the constructor with 1 and INTERVAL (30 000 ms). report raises an alert only
         * when tryAcquire grants a token.
         */
        private FineTokenLimiter rateLimiter = new StandaloneTokenLimiter("ConsistenceMessageLimiter");

        private static final long INTERVAL = 30 * 1000;

        ConsistenceMessagePublisher() {
            rateLimiter.setLimiter(1, INTERVAL, TimeUnit.MILLISECONDS);
        }

        void report() {
            if (rateLimiter.tryAcquire()) {
                SyncCacheContext.alertException("Fine-Core_Resource_sync_failed", ClusterBridge.getView().getCurrent().getName());
            }
        }

        /**
         * The holder idiom defers creating the publisher until the first getInstance call. JVM
         * class initialization makes that single creation thread-safe.
         */
        private static final class InstanceHolder {
            static final ConsistenceMessagePublisher instance = new ConsistenceMessagePublisher();
        }
    }

}
