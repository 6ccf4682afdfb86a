/*
 * Static entry points that connect the local resource repository to the cluster sync channel.
 * Local create, update and delete events are pushed to other nodes through sync and waitSync, and
 * incoming diffs are written to disk by persist. Non-calibration nodes use the req methods to ask
 * the calibration node for bootstrap, missing-file and consistency data. The syncManager and
 * repoManager fields are shared state set from outside; the sync, request and persist paths
 * dereference them, so the setters must run before startListen or any send. Backups of overwritten
 * or removed files go under the backup path in a per-run timestamp folder, and the backup root is
 * trimmed once at class load.
 */
package com.fr.io.sync.cluster;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.event.Listener;
import com.fr.general.DateUtils;
import com.fr.io.SyncCacheContext;
import com.fr.io.base.arch.DiffElement;
import com.fr.io.base.arch.ModificationEvent;
import com.fr.io.base.arch.ResourceArchitectureProvider;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.io.sync.exception.ResourceSyncException;
import com.fr.io.sync.repository.SyncRepoManager;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StableUtils;
import com.fr.third.jgroups.Address;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 提供对资源文件同步集群的一些操作和配置，如同步、持久化、备份等
 */
public class ResourceSyncHelper {

    /**
     * Fourteen-digit yyyyMMddHHmmss stamp of this node's start time, fixed for the life of the
     * class, so every backup made during one run lands in the same subfolder.
     */
    private static final String TIMESTAMP;

    static {
        long tm = System.currentTimeMillis();
        try {
            // The start-time trait is read from the cluster view; any failure (no view, missing
            // trait, wrong type) leaves tm as the current time.
            tm = (Long) ClusterBridge.getView().getCurrent().getTrait(NodeTrait.Type.START_TIME).get();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().warn("Cannot retrieve start time info, use current datetime instead.");
        }
        TIMESTAMP = DateUtils.getDate2Str("yyyyMMddHHmmss", new Date(tm));
        // Runs once when the class is first loaded, so the backup root is trimmed at most once per
        // run and before this class writes any new backup.
        clearBackup();
    }

    /**
     * Set by setSyncManager and null until then and again after destroy; sync and the req methods
     * dereference it without a check.
     */
    private static ResourceSyncManager syncManager;
    /**
     * Set by setRepoManager; persist and backup resolve every path through its concrete
     * repository.
     */
    private static SyncRepoManager repoManager;

    /**
     * Registered for CREATED, UPDATED and DELETED by startListen; each local modification is sent
     * with backup requested and blocks until the result is known. If waitSync throws, the
     * exception leaves on and the cache entry for the path is not invalidated.
     */
    private static final Listener<DiffElement> LISTENER = new Listener<DiffElement>() {
        @Override
        public void on(Event event, DiffElement diff) {
            waitSync(diff, true);  // 等待集群同步的结果再返回
            SyncCacheContext.invalidateCache(ResourceElementKey.createFromKey(diff.getPath()), false);
        }
    };

    /**
     * 在集群模式中，停止文件同步需要做释放工作
     */
    public static void destroy() {
        // Listening stops first so no modification event tries to sync while the manager is being
        // torn down.
        stopListen();

        if (syncManager != null) {
            // The cluster, the receiver's thread pool and the channel are closed in that order,
            // then the reference is dropped so a later setSyncManager can install a new one.
            syncManager.getCluster().close();
            syncManager.getSyncReceiver().close();
            syncManager.getChannel().close();
            syncManager = null;
        }

        if (repoManager != null) {
            repoManager = null;
        }
    }

    /**
     * 集群同步
     *
     * @param diff 差异文件
     * @return future
     */
    public static Future<Boolean> sync(DiffElement diff) {
        return sync(diff, false);
    }

    /**
     * 集群同步
     *
     * @param diff 差异文件
     * @param requireBackup true / false:要备份 / 不用备份
     * @return future
     */
    public static Future<Boolean> sync(DiffElement diff, boolean requireBackup) {
        // The key is the diff's key and the destination array is null, unlike the single-address
        // requests below; requireBackup travels in the message and is read by the receiving node's
        // handleSyncData before it calls persist.
        return syncManager.getCluster().sendWithFuture(null, new SyncMessage(SyncMessage.SYNC_DAT, diff.getKey(), diff, requireBackup));
    }

    /**
     * bootstrapSync时，向校准节点请求资源架构信息并校准
     *
     * @param provider 资源架构信息
     */
    public static void reqBootstrapSync(ResourceArchitectureProvider provider) {
        String calibrationNode = ResourceSyncConfig.getInstance().getCalibrationNode();
        // 集群中有且只有校准节点不进行bootstrapSync
        if (!calibrationNode.equals(MachineMarker.currentID())) {
            // The configured calibration ID is matched against the current channel members; a null
            // result means it has not joined, and this method then sends nothing.
            Address address = ClusterEngineUtils.transformAddress(calibrationNode, syncManager.getChannel().getView().getMembers());
            if (address == null) {
                FineLoggerFactory.getLogger().error("Calibration node is not start yet. Bootstrap sync request will be send once the calibration node joined.");
            } else {
                // The BootstrapSync_ prefix is what the calibration node's handleBootstrapMsg
                // checks before diffing this provider against its own architecture.
                syncManager.getCluster().send(new Address[]{address}, new SyncMessage(SyncMessage.SYNC_REQ, "BootstrapSync_" + MachineMarker.currentID(), provider));
                FineLoggerFactory.getLogger().info("{}'s bootstrap Sync request send to {}", MachineMarker.currentID(), calibrationNode);
            }
        }
    }

    /**
     * 非校准节点在运行过程中，向校准节点请求补充文件
     *
     * @param diff 缺失的文件
     * @return future
     */
    public static Future<Boolean> reqSupportSync(DiffElement diff) {
        String calibrationNode = ResourceSyncConfig.getInstance().getCalibrationNode();
        // 非校准节点向校准节点请求补充文件
        if (!calibrationNode.equals(MachineMarker.currentID())) {
            Address address = ClusterEngineUtils.transformAddress(calibrationNode, syncManager.getChannel().getView().getMembers());
            FineLoggerFactory.getLogger().info("{}'s support Sync request send to {}", MachineMarker.currentID(), calibrationNode);
            // The calibration node answers with a SYNC_DAT under the same key, carrying the file
            // as CREATE or, if it has no such file, as REMOVE.
            return syncManager.getCluster().sendWithFuture(new Address[]{address}, new SyncMessage(SyncMessage.SYNC_REQ, diff.getKey(), diff));
        }
        // On the calibration node itself the same request goes out with an empty destination
        // array.
        return syncManager.getCluster().sendWithFuture(new Address[]{}, new SyncMessage(SyncMessage.SYNC_REQ, diff.getKey(), diff));
    }

    /**
     * 非校准节点在运行过程中，向校准节点请求一致性比对。未得到成功确认时派发一致性校验事件
     *
     * @param entry 一致性校验实体
     */
    public static void reqCheckConsistence(ConsistenceEntry entry) {
        String calibrationNode = ResourceSyncConfig.getInstance().getCalibrationNode();
        // 非校准节点向校准节点发送一致性校验请求
        if (!calibrationNode.equals(MachineMarker.currentID())) {
            try {
                Address address = ClusterEngineUtils.transformAddress(calibrationNode, syncManager.getChannel().getView().getMembers());
                // The ConsistenceCheck_ prefix is required both by the calibration node's
                // handleConsistentCheckReq and by this node's handleSyncData when the answer
                // returns.
                SyncMessage msg = new SyncMessage(SyncMessage.SYNC_REQ, "ConsistenceCheck_" + entry.getPath(), entry);
                Future<Boolean> future = syncManager.getCluster().sendWithFuture(new Address[]{address}, msg);
                FineLoggerFactory.getLogger().info("Consistence check request message of {} is send to {}", entry.getPath(), calibrationNode);
                // Blocks until the future resolves. A true result fires nothing here, because the
                // returning SYNC_DAT fires CONSISTENCE_CHECKED in handleSyncData; a false result
                // or any exception fires it here with the unchanged entry.
                if (!future.get()) {
                    EventDispatcher.fire(SyncEvents.CONSISTENCE_CHECKED, entry);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                EventDispatcher.fire(SyncEvents.CONSISTENCE_CHECKED, entry);
            }
        }
    }

    /**
     * 开始监听 ModificationEvent.CREATED/UPDATED/DELETED 事件
     */
    public static void startListen() {
        EventDispatcher.listen(ModificationEvent.CREATED, LISTENER);
        EventDispatcher.listen(ModificationEvent.UPDATED, LISTENER);
        EventDispatcher.listen(ModificationEvent.DELETED, LISTENER);
    }

    /**
     * 停止监听事件
     */
    public static void stopListen() {
        EventDispatcher.stopListen(LISTENER);
    }

    /**
     * 集群同步并等待结果
     *
     * @param diff 差异文件
     * @param requireBackup true / false:要备份 / 不用备份
     */
    public static void waitSync(DiffElement diff, boolean requireBackup) throws ResourceSyncException {
        // Only a true result returns normally; a false result, an exception from get or an
        // interrupted wait all end in ResourceSyncException naming the diff type and path.
        Future<Boolean> future = sync(diff, requireBackup);
        try {
            if (future.get()) return;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        throw new ResourceSyncException("Sync " + diff.getTypeName() + " failed:" + diff.getPath());
    }

    /**
     * 持久化文件
     *
     * @param diff 文件
     */
    public static void persist(DiffElement diff) {
        persist(diff, false);
    }

    /**
     * 持久化文件
     *
     * @param diff 文件
     * @param requireBackup true / false:要备份 / 不用备份
     */
    public static void persist(DiffElement diff, boolean requireBackup) {
        // A path such as a/../b is logged and dropped before backup, so neither the backup tree
        // nor the repository is touched.
        if (containsParentSegment(diff.getPath())) {
            FineLoggerFactory.getLogger().error("Invalid sync path: {}", diff.getPath());
            return;
        }
        // Backup runs before the write or delete so it captures the content being replaced.
        if (requireBackup) {
            backup(diff);
        }

        switch (diff.getType()) {
            case DiffElement.CREATE:
                // A CREATE with empty data only creates the file; with data it falls through to
                // UPDATE. Example: a CREATE of 0 bytes calls createFile, a CREATE of 12 bytes
                // writes those 12 bytes.
                if (ArrayUtils.isEmpty(diff.getData())) {
                    repoManager.getConcreteRepo().createFile(getConcretePath(diff.getPath()));
                    break;
                }
                // 有数据时按写入处理
            case DiffElement.UPDATE:
                repoManager.getConcreteRepo().write(getConcretePath(diff.getPath()), diff.getData());
                break;
            case DiffElement.REMOVE:
                repoManager.getConcreteRepo().delete(getConcretePath(diff.getPath()));
                break;
            // Types other than CREATE, UPDATE and REMOVE write nothing.
            default:
                break;
        }
    }

    /**
     * 备份修改或删除前的文件
     *
     * @param diff 文件
     */
    private static void backup(DiffElement diff) {
        // Types numbered at or below CREATE are skipped, so a creation never backs anything up;
        // higher-numbered types back up the existing content first.
        if (diff.getType() <= DiffElement.CREATE) {
            return;
        }
        // A directory diff backs up every file beneath it; each file is read from under the
        // repository's work root and written to backupRoot/TIMESTAMP/path.
        for (String path : collectFileRecursively(diff.getPath())) {
            byte[] data = repoManager.getConcreteRepo().readFully(getConcretePath(path));
            String backupPath = StableUtils.pathJoin(ResourceSyncConfig.getInstance().getSyncBackupPath(), TIMESTAMP, path);
            // Files that read back empty are only logged, not copied.
            if (ArrayUtils.isNotEmpty(data)) {
                ResourceIOUtils.write(backupPath, data);
                FineLoggerFactory.getLogger().info("backup {} to {} complete.", path, backupPath);
            } else {
                FineLoggerFactory.getLogger().info("failed to backup {} to {}, because it's empty file.", path, backupPath);
            }
        }
    }

    /**
     * Prefixes the concrete repository's work root: work root R and path a/b.txt give R/a/b.txt.
     */
    private static String getConcretePath(String path) {
        return StableUtils.pathJoin(repoManager.getConcreteRepo().getWorkRoot(), path);
    }

    /**
     * Splits on slash or backslash and matches whole segments only: a/../b and a\..\b give true,
     * file..txt gives false, and null gives false.
     */
    private static boolean containsParentSegment(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first listing of regular files under path, each joined onto its parent; a path that is
     * not a directory yields just itself, and an empty directory yields nothing.
     */
    private static String[] collectFileRecursively(String path) {
        List<String> result = new ArrayList<String>();
        if (ResourceIOUtils.isDirectory(path)) {
            for (FineFileEntry entry : ResourceIOUtils.listEntry(path)) {
                String currentPath = StableUtils.pathJoin(path, entry.getName());
                if (entry.isDirectory()) {
                    Collections.addAll(result, collectFileRecursively(currentPath));
                } else {
                    result.add(currentPath);
                }
            }
        } else {
            result.add(path);
        }

        return result.toArray(ArrayUtils.EMPTY_STRING_ARRAY);
    }

    // 备份文件可能过多占用大量空间，对其进行清理
    private static void clearBackup() {
        String backupRoot = ResourceSyncConfig.getInstance().getSyncBackupPath();
        long maxSize = ResourceSyncConfig.getInstance().getSyncBackupMaxSize();
        // 未超出限制则不进行清理; the backups lie under the work root, as they are written
        if (calculateSize(StableUtils.pathJoin(ResourceModuleContext.getCurrentRepo().getWorkRoot(), backupRoot)) <= maxSize) {
            return;
        }
        // 超出限制就删除最早的备份记录
        FineFileEntry[] entries = ResourceIOUtils.listEntry(backupRoot);
        // Entries are put in their natural order, then walked from the end with a running size
        // total; once the total reaches maxSize, that entry and every one before it is deleted.
        // Example: maxSize 100 and sizes 40, 50, 30 from the end give totals 40, 90, 120, so only
        // the third is deleted.
        Arrays.sort(entries);
        long current = 0;
        for (int i = entries.length - 1; i >= 0; i--) {
            current += calculateSize(entries[i].getPath());
            if (current >= maxSize) {
                ResourceIOUtils.delete(StableUtils.pathJoin(backupRoot, entries[i].getName()));
            }
        }
    }

    private static long calculateSize(String path) {
        // AtomicLong lets the anonymous visitor add to a total it could not reassign as a captured
        // local.
        final AtomicLong size = new AtomicLong(0);
        try {
            Path directory = Paths.get(path);
            // A missing path counts as 0, and only visitFile adds, so directories contribute
            // nothing themselves; an IOException during the walk is logged and the total gathered
            // so far is returned.
            if (Files.exists(directory)) {
                Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file,
                                                     BasicFileAttributes attrs) throws IOException {
                        size.addAndGet(attrs.size());
                        return super.visitFile(file, attrs);
                    }
                });
            }
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return size.get();
    }

    /**
     * 设置cluster同步信道管理者
     *
     * @param syncManager cluster同步信道管理者
     */
    public static void setSyncManager(ResourceSyncManager syncManager) {
        // Must be called before startListen, sync or any req method, which dereference this field.
        ResourceSyncHelper.syncManager = syncManager;
    }

    /**
     * 获取已设置的cluster同步信道管理者
     *
     * @return cluster同步信道管理者
     */
    public static ResourceSyncManager getSyncManager() {
        return ResourceSyncHelper.syncManager;
    }

    /**
     * 获取集群同步仓库管理者
     *
     * @return 集群同步仓库管理者
     */
    public static SyncRepoManager getRepoManager() {
        return repoManager;
    }

    /**
     * 设置集群同步仓库
     *
     * @param repoManager 集群同步仓库
     */
    public static void setRepoManager(SyncRepoManager repoManager) {
        // Must be set before persist runs, including persists triggered by incoming messages.
        ResourceSyncHelper.repoManager = repoManager;
    }
}
