/*
 * Handles every sync message arriving on the channel: receive unwraps a single SyncMessage or a
 * list of them and hands each one to a ten-thread pool, where handleSyncMessage routes it by event
 * code. Requests (SYNC_REQ) are answered with bootstrap diffs, a missing file or a digest
 * comparison, and data (SYNC_DAT) is persisted through ResourceSyncHelper and acknowledged with
 * SYNC_OK under the same key. Because messages run concurrently on the pool, their processing
 * order need not match arrival order. viewAccepted only logs, when the member count exceeds the
 * configured limit and the calibration node is absent.
 */
package com.fr.io.sync.cluster;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.event.EventDispatcher;
import com.fr.io.SyncCacheContext;
import com.fr.io.base.arch.DiffElement;
import com.fr.io.base.arch.ResourceArchitectureProvider;
import com.fr.io.monitor.ResourceEntry;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.Message;
import com.fr.third.jgroups.ReceiverAdapter;
import com.fr.third.jgroups.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 资源文件的同步消息处理器，处理同步过程中接收到的消息，并作出相应的消息
 */
public class ResourceSyncReceiver extends ReceiverAdapter {

    /**
     * Bootstrap diff lists longer than this are split into batches of this many; lists at or below
     * it go one diff per message.
     */
    private static final int BATCH_MSG_SIZE = 100;
    private static final int SYNC_MSG_PROCESS_POOL_SIZE = 10;
    private final ResourceSyncCluster syncCluster;
    private final ExecutorService handlingThreadPool = Executors.newFixedThreadPool(SYNC_MSG_PROCESS_POOL_SIZE,
            new NamedThreadFactory(getClass().getSimpleName()));

    ResourceSyncReceiver(JChannel jChannel, ResourceSyncCluster syncCluster) {
        // Registering in the constructor means the channel delivers to this object as soon as it
        // exists.
        jChannel.setReceiver(this);
        this.syncCluster = syncCluster;
    }

    /**
     * 收到来自其他节点的消息的处理动作
     * @param message 来自其他节点的消息
     */
    @Override
    public void receive(Message message) {
        // Empty payloads are logged and dropped before any deserializing.
        if (message == null || message.getLength() == 0) {
            FineLoggerFactory.getLogger().error("Message received is empty.");
            return;
        }
        Object object = message.getObject();
        if (object == null) {
            FineLoggerFactory.getLogger().error("Message {}'s data object is null.", message);
            return;
        }
        if (object instanceof SyncMessage) {
            handle((SyncMessage) object, message.getSrc());
        } else if (object instanceof List<?>){
            // A list payload is treated as several messages from the same sender; null elements
            // are skipped and elements of other types are logged.
            for (Object syncMsg : (List<?>)object) {
                if (syncMsg == null) {
                    continue;
                }
                if (syncMsg instanceof SyncMessage) {
                    handle((SyncMessage) syncMsg, message.getSrc());
                } else {
                    FineLoggerFactory.getLogger().error("Unknown message type:{}", syncMsg.getClass());
                }
            }
        } else {
            FineLoggerFactory.getLogger().error("Unknown message received:{}", message);
        }
    }

    private void handle(final SyncMessage message, final Address src) {
        // Work is queued on the pool so the delivery thread returns at once; after close, submit
        // throws RejectedExecutionException.
        handlingThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                handleSyncMessage(message, src);
            }
        });
    }

    private void handleSyncMessage(SyncMessage message, Address src) {
        int event = message.getEvent();
        FineLoggerFactory.getLogger().debug("Process received {} message of key: {}", message.getEventName(), message.getKey());
        switch (event) {
            case SyncMessage.SYNC_REQ:
                handleSyncReq(message, src);
                break;
            case SyncMessage.SYNC_ACK:
                handleSyncAck(message, src);
                break;
            case SyncMessage.SYNC_RCV:
                handleSyncRcv(message, src);
                break;
            case SyncMessage.SYNC_DAT:
                handleSyncData(message, src);
                break;
            case SyncMessage.SYNC_OK:
                handleSyncOK(message, src);
                break;
            // Unknown event codes are dropped silently.
            default:
                break;
        }
    }

    private void handleSyncOK(SyncMessage message, Address src) {
        if (message != null) {
            // SYNC_OK is the reply handleSyncData sends after persisting; it is handed to
            // confirmReceived together with the replying node.
            syncCluster.confirmReceived(message, src);
        }
    }

    private void handleSyncRcv(SyncMessage message, Address src) {
        // 接收方在确认消息时，不需要处理任何逻辑
    }

    private void handleSyncData(SyncMessage message, Address src) {
        Serializable data = message.getData();
        if (data == null) {
            return;
        }
        // Every handled branch ends with one SYNC_OK to the sender under the original key; the
        // unknown-type branch returns without one.
        Address[] dest = new Address[] {src};
        // 单条消息
        if (data instanceof DiffElement) {
            // The sender's backup flag decides whether old content is backed up first; the message
            // then goes to confirmReceived, since a single diff may be the answer to this node's
            // own reqSupportSync, which handleSupportMsg sends under the request key.
            ResourceSyncHelper.persist((DiffElement) data, message.isRequireBackup());
            syncCluster.confirmReceived(message, src);
        }
        // 批量同步消息
        else if (data instanceof List<?>) {
            // Batches come from rspBootstrapBatch; their elements are taken to be DiffElement,
            // each is persisted in list order, and no confirmReceived call is made for them.
            List<DiffElement> diffList = (List<DiffElement>)data;
            FineLoggerFactory.getLogger().info("Batch message {} of {} DiffElements is received.", message.getKey(), diffList.size());
            for (DiffElement elem : diffList) {
                ResourceSyncHelper.persist(elem, message.isRequireBackup());
            }
        }
        // 一致性校验消息
        else if (data instanceof ConsistenceEntry) {
            // 只处理求助方自己发起的一致性检查应答
            if (message.getKey().startsWith("ConsistenceCheck_")) {
                syncCluster.confirmReceived(message, src);
                EventDispatcher.fire(SyncEvents.CONSISTENCE_CHECKED, (ConsistenceEntry)data);
            }
        } else {
            FineLoggerFactory.getLogger().error("Unknown sync data message type: {}", data.getClass());
            return;
        }
        syncCluster.send(dest, new SyncMessage(SyncMessage.SYNC_OK, message.getKey(), null));
    }

    private void handleSyncReq(SyncMessage message, Address src) {
        Serializable data = message.getData();
        String key = message.getKey();
        if (data == null) {
            return;
        }
        Address[] dest = new Address[] {src};
        if (data instanceof ResourceArchitectureProvider) {
            // 如果当前节点收到 src 节点的 bootstrap sync 请求，1.先发送一个 SYNC_ACK 消息
            handleBootstrapMsg(dest, key, data);
        } else if (data instanceof DiffElement) {
            handleSupportMsg(dest, key, data);
        } else if (data instanceof ConsistenceEntry) {
            // Any other payload type falls through with no reply.
            handleConsistentCheckReq(dest, key, data);
        }
    }

    private void handleSyncAck(SyncMessage message, Address src) {
        if (!checkShouldReceive(message.getKey())) {
            return;
        }

        // BootstrapSyncAck is the fixed key rspSyncAck uses; any other ACK is answered with
        // SYNC_RCV, which handleSyncRcv ignores.
        if (message.getKey().equals("BootstrapSyncAck")) {
            // 从其他节点接收 resource 架构信息的回复消息
            processBootstrapAck(message, src);
        } else {
            // 接收方在接收完数据时，要返回确认信息
            syncCluster.send(new Address[]{src}, new SyncMessage(SyncMessage.SYNC_RCV, message.getKey(), null));
        }
    }

    private void handleConsistentCheckReq(Address[] dest, String key, Serializable data) {
        if (!key.startsWith("ConsistenceCheck_")) {
            FineLoggerFactory.getLogger().error("Unknown consistence check message.");
            return;
        }
        ConsistenceEntry msg = (ConsistenceEntry)data;
        // Starts false, so a file present on only one side is inconsistent; when both sides have
        // it the digests are compared, and when neither has it the result is consistent.
        boolean consistence = false;
        ResourceEntry entry = msg.getEntry();

        ResourceEntry current = SyncCacheContext.getArchitecture().get(msg.getPath());
        if (entry !=null && current != null) {
            consistence = entry.getDigest().equals(current.getDigest());
            FineLoggerFactory.getLogger().info("Request node {}'s digest is {}, and current node's digest is {}.", dest[0], entry.getDigest(), current.getDigest());
        } else if (entry == null && current == null) {
            consistence = true;
            FineLoggerFactory.getLogger().info("{} is not exist at both local and remote {}", msg.getPath(), dest[0]);
        }
        // The requester's own entry object is marked and sent back as SYNC_DAT under the same key,
        // and the requester's handleSyncData then fires CONSISTENCE_CHECKED.
        msg.setConsistence(consistence);
        syncCluster.send(dest, new SyncMessage(SyncMessage.SYNC_DAT, key, msg));
    }

    private void handleSupportMsg(Address[] dest, String key, Serializable data) {
        DiffElement diff = (DiffElement)data;
        // Same .. segment check as ResourceSyncHelper; a rejected path gets no reply.
        if (containsParentSegment(diff.getPath())) {
            FineLoggerFactory.getLogger().error("Invalid support sync path: {}", diff.getPath());
            return;
        }
        DiffElement sync;
        // The requester receives the whole file as a CREATE, which persist writes over its copy,
        // or a REMOVE when this node lacks it; requireBackup is true either way, so the requester
        // backs up its old version.
        if (ResourceIOUtils.exist(diff.getPath())) {
            sync = new DiffElement(DiffElement.CREATE, diff.getPath(), ResourceIOUtils.readBytes(diff.getPath()));
        } else {
            FineLoggerFactory.getLogger().warn("{} is not exist at calibration node yet, {} will backup and remove it.", diff.getPath(), dest[0]);
            sync = new DiffElement(DiffElement.REMOVE, diff.getPath());
        }
        // The request key is reused for the reply, and the future returned here is not kept.
        syncCluster.sendWithFuture(dest, new SyncMessage(SyncMessage.SYNC_DAT, key, sync, true));
    }

    private void processBootstrapAck(SyncMessage message, Address src) {
        Serializable data = message.getData();
        // The ACK's list is only counted and logged; the diffs themselves arrive later as SYNC_DAT
        // messages.
        if (data instanceof List) {
            List<DiffElement> syncList = (List<DiffElement>)data;
            FineLoggerFactory.getLogger().info("{} bootstrap sync files will send from {}.", syncList.size(), src);
        }
    }

    /**
     * bootstrapSync只由校准节点进行校准
     *
     * @param dest 目的节点的地址
     * @param msgKey 消息的key
     * @param data 消息的主体
     */
    private void handleBootstrapMsg(Address[] dest, String msgKey, Serializable data) {
        if (!msgKey.startsWith("BootstrapSync_")) {
            FineLoggerFactory.getLogger().error("Unknown bootstrap message.");
            return;
        }
        ResourceArchitectureProvider srcProvider = (ResourceArchitectureProvider) data;
        // 与src节点比较 resource 架构信息，1.先发送一个 SYNC_ACK 消息
        List<DiffElement> diffList = SyncCacheContext.getArchitecture().diff(srcProvider);
        // NORMAL entries are dropped, leaving only paths that differ.
        List<DiffElement> syncList = new ArrayList<DiffElement>();
        //目前不发送文件增量
        for (DiffElement diff : diffList) {
            if (diff.getType() != DiffElement.NORMAL) {
                syncList.add(diff);
            }
        }

        // The ACK with the full list goes out before any data, even when the list is empty.
        rspSyncAck(dest, syncList);

        // 然后向 src 发送差异消息
        // 2. 如果架构信息不相同，则说明要传输相关数据
        if (syncList.size() > 0) {
            FineLoggerFactory.getLogger().info("{} different files found, sync now.", syncList.size());
            // 2.1 批量发送差异消息
            if(syncList.size() > BATCH_MSG_SIZE) {
                List<DiffElement> batchMsg = new ArrayList<DiffElement>();
                for (DiffElement diff : syncList) {
                    batchMsg.add(diff);
                    // 批量消息每积攒了 BATCH_MSG_SIZE 个差异数据，就发送一次
                    if (batchMsg.size() == BATCH_MSG_SIZE) {
                        rspBootstrapBatch(dest, batchMsg);
                        batchMsg.clear();
                    }
                }
                // Sends the remainder below BATCH_MSG_SIZE; when the count is an exact multiple,
                // nothing is left.
                if (batchMsg.size() > 0) {
                    rspBootstrapBatch(dest, batchMsg);
                }
                FineLoggerFactory.getLogger().info("Batch bootstrap message of {} DiffElements is send to {}.", syncList.size(), dest[0]);
            }
            // 2.2 数量较少的时候，单条发送
            else {
                for (DiffElement diff : syncList) {
                    rspBootstrapSingle(dest, diff);
                    FineLoggerFactory.getLogger().info("Single bootstrap message of {}:{} is send to {}.",
                            diff.getTypeName(), diff.getPath(), dest[0]);
                }
            }
            // Raised once per request that has differences, naming the requester and the backup
            // path; it is not raised when nothing differs.
            SyncCacheContext.alertException("Fine-Core_Resource_bootstrap_inconsistent",
                    ClusterEngineUtils.transformAddress(dest[0]).getName(), ResourceSyncConfig.getInstance().getSyncBackupPath());
        } else {
            FineLoggerFactory.getLogger().info("No differences(compares to {}) for bootstrap sync.", dest[0]);
        }
    }

    private void rspSyncAck(Address[] dest, List<DiffElement> diffList) {
        // A failed ACK send is logged and does not stop the data messages that follow.
        try {
            syncCluster.send(dest, new SyncMessage(SyncMessage.SYNC_ACK, "BootstrapSyncAck", (Serializable) diffList));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    private void rspBootstrapBatch(Address[] dest, List<DiffElement> batchMsg) {
        // Objects.hash over one argument wraps it in an array, so the key follows the list's
        // hashCode and therefore its elements.
        String key = "BATCH_" + Objects.hash(batchMsg);
        SyncMessage msg = new SyncMessage(SyncMessage.SYNC_DAT, key, (Serializable) batchMsg, true);
        syncCluster.send(dest, msg);
    }

    private void rspBootstrapSingle(Address[] dest, DiffElement diff) {
        // Keyed by path, with backup requested so the requester keeps what it had before.
        SyncMessage msg = new SyncMessage(SyncMessage.SYNC_DAT, diff.getPath(), diff, true);
        syncCluster.send(dest, msg);
    }

    private boolean checkShouldReceive(String key) {
        // todo 对消息合法性进行检查
        return true;
    }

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
     * 关闭消息处理线程池
     */
    public void close() {
        // Queued tasks still run; messages handed to handle afterwards are rejected.
        handlingThreadPool.shutdown();
    }

    @Override
    public void viewAccepted(View newView) {
        // 节点数超过配置的上限，且成员中没有校准节点时，提示改用文件服务器
        if (newView.getMembers().size() > ResourceSyncConfig.getInstance().getNodesLimit()) {
            List<ClusterNode> members = ClusterEngineUtils.translateMembers(newView.getMembers());
            boolean isCalibrationJoined = false;
            // 目前成员中，是否包含校准机
            for (ClusterNode member : members) {
                if (member.getID().equals(ResourceSyncConfig.getInstance().getCalibrationNode())) {
                    isCalibrationJoined = true;
                }
            }
            if (!isCalibrationJoined) {
                FineLoggerFactory.getLogger().error("Node counts exceed limit counts {}, please use file server instead of file sync.", ResourceSyncConfig.getInstance().getNodesLimit());
            }
        }
    }
}
