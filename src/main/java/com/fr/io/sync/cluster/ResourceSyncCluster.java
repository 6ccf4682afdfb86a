/*
 * Sends serialized SyncMessages point to point over a JGroups channel to the other cluster nodes
 * and tracks which of them confirm receipt. send fires and forgets, while sendWithFuture has a
 * SendTask register a SyncEntity by message key in the shared sendingSyncEntities map before
 * sending, then wraps it in a SyncFuture. confirmReceived marks a node as confirmed on that entity
 * and wakes waiters once all have confirmed. A scheduled SendingChecker runs every three seconds,
 * dropping finished entities and resending to unconfirmed nodes after a timeout until the retry
 * count runs out.
 */
package com.fr.io.sync.cluster;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.base.ClusterEngineUtils;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.io.SyncCacheContext;
import com.fr.io.sync.config.ResourceSyncConfig;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.Message;
import com.fr.third.jgroups.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.jetbrains.annotations.NotNull;

/**
 * 资源同步集群
 */
public class ResourceSyncCluster {

    private static final int SEND_POOL_SIZE = 10;
    //实体存储初始大小
    private static final int SENDING_ENTITY_INIT_SIZE = 500;

    //重试检查间隔
    private static final long SENDING_CHECK_INTERVAL_MILLIS = 3 * 1000;


    /**
     * Used both for sending and for membership checks against its current view; close() closes it.
     */
    private final JChannel jChannel;

    //存放开启的消息，用户后续处理
    private final Map<String, SyncEntity> sendingSyncEntities;

    private final ExecutorService sendPool;
    private final ScheduledExecutorService scheduler;

    /**
     * Every field is assigned before init schedules the checker, which first runs with no delay
     * and reads the map and channel.
     */
    ResourceSyncCluster(JChannel jChannel) {
        // Keyed by SyncMessage key, so a new send with the key of a pending one joins that entity,
        // which the confirmations of both reach.
        this.sendingSyncEntities = new ConcurrentHashMap<String, SyncEntity>(SENDING_ENTITY_INIT_SIZE);
        this.sendPool = Executors.newFixedThreadPool(SEND_POOL_SIZE,
                new NamedThreadFactory("ResourceSyncCluster_Sender"));
        // A single checker thread, so SendingChecker runs never overlap.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory("ResourceSyncCluster_Checker"));
        this.jChannel = jChannel;
        this.init();
    }

    private void init() {
        //周期性检查同步结果
        this.scheduler.scheduleAtFixedRate(new SendingChecker(), 0, SENDING_CHECK_INTERVAL_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * 向特定地址发送消息，并且返回future的实现，可查看结果
     *
     * @param addresses    指定的地址
     * @param syncMessage  同步消息
     * @return  future
     */
    final Future<Boolean> sendWithFuture(Address[] addresses, SyncMessage syncMessage) {
        // A null array means all other cluster nodes; an explicit empty array is treated like
        // having no siblings.
        if (addresses == null) {
            addresses = getDestinations();
        }

        if (addresses.length == 0) {
            FineLoggerFactory.getLogger().debug("No siblings to sync future for {}", syncMessage);
            // With no one to wait for, the result is an already-complete true, so a single-node
            // cluster counts as synced.
            return new NoneFuture();
        }

        return replicate(addresses, syncMessage);
    }


    private Future<Boolean> replicate(Address[] addresses, SyncMessage syncMessage) {
        try {

            // Blocks until the SendTask has registered the entity and tried every destination; the
            // SyncFuture then only waits for confirmations.
            Future<SyncEntity> result = sendPool.submit(new SendTask(addresses, syncMessage));
            return new SyncFuture(result.get());

        } catch (Exception ex) {

            // Any failure, including interruption or an exception thrown by SendTask, becomes an
            // unchecked RuntimeException wrapping the original.
            throw new RuntimeException(ex);
        }
    }

    /**
     * 向集群内所有的成员发送消息
     *
     * @param addresses   指定的地址
     * @param syncMessage 消息
     */
    public final void send(Address[] addresses, SyncMessage syncMessage) {

        // send registers no entity, so its messages get no timeout or retry of their own;
        // SendingChecker also uses it to resend to unconfirmed addresses.
        if (syncMessage == null) {
            FineLoggerFactory.getLogger().error("syncMessage should not be null.");
            return;
        }
        if (addresses == null) {
            addresses = getDestinations();
        }

        if (addresses.length == 0) {
            FineLoggerFactory.getLogger().info("No siblings to sync for {}", syncMessage);
            return;
        }

        // Addresses outside the channel's current view are logged and skipped instead of failing
        // the whole send.
        for (Address address : addresses) {
            if (validAddress(address)) {
                sendMsgTo(address, syncMessage);
            } else {
                FineLoggerFactory.getLogger().error("{} is not at current view", address);
            }
        }
    }

    private void sendMsgTo(Address destination, SyncMessage syncMessage) {
        try {
            // Unicast message from this channel's own address, with the SyncMessage serialized
            // into the payload by JGroups Util.
            Message msg = new Message(destination, jChannel.getAddress(), Util.objectToByteBuffer(syncMessage));
            this.jChannel.send(msg);
            FineLoggerFactory.getLogger().debug("{} is send to {}", syncMessage, destination);
        } catch (Exception ex) {
            // Failures are only logged; for a tracked message the destination stays unconfirmed,
            // so the checker resends to it after the timeout.
            FineLoggerFactory.getLogger().error(ex.getMessage(), ex);
        }
    }

    /**
     * 集群内其他服务节点确认
     *
     * @param syncMessage  同步消息
     * @param confirmer 回执地址
     */
    void confirmReceived(SyncMessage syncMessage, Address confirmer) {
        // Looked up by key only, so a confirmation arriving after the checker removed the entity,
        // or for a message sent without one, is ignored.
        SyncEntity sender = sendingSyncEntities.get(syncMessage.getKey());
        if (sender != null) {
            sender.confirm(confirmer);
        }
    }

    private boolean validAddress(Address address) {
        return jChannel.getView().containsMember(address);
    }

    private Address[] getDestinations() {
        //遍历除自己以外的所有节点，并返回
        List<ClusterNode> remoteNodes = ClusterBridge.getView().listNodes(new Filter<ClusterNode>() {
            @Override
            public boolean accept(ClusterNode clusterNode) {
                //非自己
                return !clusterNode.equals(ClusterBridge.getView().getCurrent());
            }
        });
        List<Address> destinations = new ArrayList<Address>();
        for (ClusterNode node : remoteNodes) {
            // Maps each node to its address among the channel's current members; a node not yet
            // on this channel has none and is left out.
            Address address = ClusterEngineUtils.transformAddress(node, jChannel.getView().getMembers());
            if (address != null) {
                destinations.add(address);
            }
        }
        return destinations.toArray(new Address[0]);
    }

    public void close() {
        // Closes the channel first, then stops both executors without waiting; clearing the map
        // drops pending entities, whose SyncFuture waiters then get no further notification here
        // and end at their own deadline.
        jChannel.close();
        sendPool.shutdown();
        scheduler.shutdown();
        sendingSyncEntities.clear();
    }

    /**
     * 回执的检查单
     */
    private static class ReceivedCheckList {
        private final Address[] dest;
        private final Map<Address, Boolean> checkMap;

        ReceivedCheckList(Address[] dest) {
            this.checkMap = new ConcurrentHashMap<Address, Boolean>();
            this.dest = dest;
            this.init();
        }

        void init() {
            // A null or empty dest leaves the map empty, which makes allChecked true at once.
            if (ArrayUtils.isNotEmpty(dest)) {
                for (Address key : dest) {
                    checkMap.put(key, Boolean.FALSE);
                }
            }
        }

        /**
         * 由特定的地址的回执才算通过
         *
         * @param confirmer 回执地址
         */
        void check(Address confirmer) {

            // Only known, still-unconfirmed addresses flip to true, so unknown confirmers and
            // repeated confirmations change nothing.
            if (checkMap.containsKey(confirmer) && !checkMap.get(confirmer)) {
                checkMap.put(confirmer, Boolean.TRUE);
            }
        }

        //全部回执收到了
        boolean allChecked() {
            // AND over all flags: {true, false} gives false, {true, true} gives true, and an empty
            // map gives true.
            boolean flag = true;
            for (Boolean value : checkMap.values()) {
                flag &= value;
            }
            return flag;
        }

        /**
         * Snapshot of the addresses still false, used as the resend list; their order is not kept.
         */
        Address[] getUnchecked() {
            Set<Address> unchecked = new HashSet<Address>();
            for (Map.Entry<Address, Boolean> entry : checkMap.entrySet()) {
                if (!entry.getValue()) {
                    unchecked.add(entry.getKey());
                }
            }

            return unchecked.toArray(new Address[unchecked.size()]);
        }

        void reset() {
            for (Map.Entry<Address, Boolean> entry : checkMap.entrySet()) {
                entry.setValue(Boolean.FALSE);
            }
        }

    }

    /**
     * Client-side view of a SyncEntity: cancel and isCancelled are unsupported, and get waits on
     * the entity's monitor, which confirm and SendingChecker notify.
     */
    private static class SyncFuture implements Future<Boolean> {
        //client边等待边看进度
        private static final long SYNC_RETRY_TIMEOUT = 60 * 1000;
        private final SyncEntity syncEntity;

        SyncFuture(SyncEntity syncEntity) {
            this.syncEntity = syncEntity;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isCancelled() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDone() {
            return syncEntity.done();
        }

        @Override
        public Boolean get() throws InterruptedException, ExecutionException {
            try {
                // Caps the wait at SYNC_RETRY_TIMEOUT and maps a TimeoutException to false.
                return get(SYNC_RETRY_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                return false;
            }
        }

        @Override
        public Boolean get(long timeout, @NotNull TimeUnit unit) throws InterruptedException,
                ExecutionException, TimeoutException {

            // The deadline is fixed at the first call, so wakeups that do not finish the entity do
            // not extend it.
            long start = System.currentTimeMillis();
            long timeOut = unit.toMillis(timeout);
            while (true) {
                synchronized (syncEntity) {
                    // The deadline is checked each time the loop wakes, from a notify or at the
                    // deadline itself.
                    if (System.currentTimeMillis() - start > timeOut) {
                        FineLoggerFactory.getLogger().error("Timeout to retrieve sync result of {}.", syncEntity.getMessage());
                        return false;
                    }
                    // Gives up before the deadline once the entity is past its send timeout with
                    // no retries left, raising an alert with this machine's ID.
                    if (syncEntity.timeout() && !syncEntity.shouldRetry()) {
                        FineLoggerFactory.getLogger().error("Timeout to retrieve sync result of {} after retried.", syncEntity.getMessage());
                        //重试失败，发出告警
                        SyncCacheContext.alertException("Fine-Core_Resource_sync_failed", MachineMarker.currentID());
                        return false;
                    }
                    if (!syncEntity.done()) {
                        // Waits at most the remaining time and at least 1 ms, since wait(0) would
                        // block with no limit; with a 60000 ms deadline and 59500 ms elapsed it
                        // waits 500 ms.
                        syncEntity.wait(Math.max(1, timeOut - (System.currentTimeMillis() - start)));
                        continue;
                    }

                    //事件20为请求类消息
                    if (syncEntity.getMessage().getEvent() == SyncMessage.SYNC_REQ) {
                        FineLoggerFactory.getLogger().info("Support request {} success.", syncEntity.getMessage());
                    } else {
                        FineLoggerFactory.getLogger().info("Sync {} to cluster success.", syncEntity.getMessage());
                    }

                    // Every destination confirmed; the event type only picked the log line.
                    return true;
                }
            }
        }
    }

    /**
     * Already-complete result for sends with no destinations; every get returns true at once
     * without waiting.
     */
    private static class NoneFuture implements Future<Boolean> {
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public Boolean get() throws InterruptedException, ExecutionException {
            return true;
        }

        @Override
        public Boolean get(long timeout, @NotNull TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return true;
        }
    }

    /**
     * Tracking record for one sent message: its destinations' check list, a send timeout and a
     * retry budget read from ResourceSyncConfig when it is created, and start, the time of the
     * latest send attempt. Its own monitor guards check-list changes and is the one SyncFuture
     * waits on.
     */
    private static class SyncEntity implements Serializable {

        /**
         * Read once per entity, so config changes affect only entities created later.
         */
        private final long sendTimeout = ResourceSyncConfig.getInstance().getSendTimeout();
        private final long retryInterval = ResourceSyncConfig.getInstance().getRetryInterval();
        private final ReceivedCheckList checkList;
        private volatile int retryCount = ResourceSyncConfig.getInstance().getRetryCount();
        /**
         * Reset on each retry, so the timeout counts from the latest resend, not from the first
         * send.
         */
        private volatile long start;
        private final SyncMessage message;

        SyncEntity(Address[] addresses, SyncMessage message) {
            this.checkList = new ReceivedCheckList(addresses);
            this.start = System.currentTimeMillis();
            this.message = message;
        }

        //消息确认，等待对应的节点，回调确认
        void confirm(Address address) {
            // Notifies under the same lock SyncFuture waits on, so a waiter cannot miss the last
            // confirmation between its done() check and its wait.
            synchronized (this) {
                this.checkList.check(address);
                if (done()) {
                    this.notifyAll();
                }
            }
        }

        boolean done() {
            synchronized (this) {
                return this.checkList.allChecked();
            }
        }

        //返回重发地址
        Address[] retry() {
            // Sleeps retryInterval while holding the entity lock, then restarts the timeout clock
            // and spends one retry; with three destinations of which one confirmed, two addresses
            // come back for resending.
            synchronized (this) {
                FineLoggerFactory.getLogger().info("{}ms later send will retry.", retryInterval);
                Util.sleep(retryInterval);
                this.reset();
                this.retryCount--;

                return this.checkList.getUnchecked();
            }
        }

        /**
         * Not synchronized; retryCount is volatile, so the latest decrement is seen.
         */
        boolean shouldRetry() {

            return this.retryCount > 0;
        }

        boolean started() {
            return this.start >= System.currentTimeMillis();
        }

        /**
         * True only while some destination is unconfirmed and more than sendTimeout ms have passed
         * since start; with sendTimeout 5000 and start 1000, a call at 6001 returns true.
         */
        boolean timeout() {
            synchronized (this) {
                return !this.done() && this.timeout(System.currentTimeMillis());
            }
        }

        private boolean timeout(long current) {
            return current - start > sendTimeout;
        }

        private void reset() {
            synchronized (this) {
                start = System.currentTimeMillis();
            }
        }

        public SyncMessage getMessage() {
            return message;
        }

    }

    /**
     * Runs on the single scheduler thread; the ConcurrentHashMap iterator tolerates entries being
     * added or removed while it walks.
     */
    private class SendingChecker implements Runnable {

        @Override
        public void run() {

            Set<Map.Entry<String, SyncEntity>> entries = sendingSyncEntities.entrySet();
            Iterator<Map.Entry<String, SyncEntity>> entryIterator = entries.iterator();
            while (entryIterator.hasNext()) {
                boolean remove = false;
                SyncEntity entity = entryIterator.next().getValue();
                synchronized (entity) {
                    // A finished entity wakes its waiters and is dropped; timeout() is false for
                    // it, so the retry branch is skipped.
                    if (entity.done()) {
                        entity.notifyAll();
                        remove = true;
                    }
                    if (entity.timeout()) {
                        //超时了，重试
                        if (entity.shouldRetry()) {
                            FineLoggerFactory.getLogger().info("Sync {} timeout, retrying...", entity.getMessage());
                            // timeout() held only with unconfirmed destinations, so the resend
                            // list is non-empty; retry() sleeps first, delaying the rest of this
                            // walk by retryInterval.
                            send(entity.retry(), entity.getMessage());
                        } else {
                            // With retries used up, waiters wake and SyncFuture sees a timeout
                            // with no retry left, returning false.
                            entity.notifyAll();
                            remove = true;
                            FineLoggerFactory.getLogger().error("Send {} failed after retried.", entity.getMessage());
                        }
                    }
                    if (remove) {
                        entryIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 同步
     */
    private class SendTask  implements Callable<SyncEntity> {

        final Address[] addresses;

        final SyncMessage syncMessage;


        SendTask(Address[] addresses, SyncMessage syncMessage) {
            this.addresses = addresses;
            this.syncMessage = syncMessage;
        }

        @Override
        public SyncEntity call() throws Exception {

            SyncEntity entity = new SyncEntity(addresses, syncMessage);
            // Registered before sending so that a fast confirmation finds the entity. A send whose
            // key is still pending joins that entity, as the confirmations carry only the key.
            SyncEntity pending = sendingSyncEntities.putIfAbsent(syncMessage.getKey(), entity);
            if (pending != null) {
                entity = pending;
            }
            // Sends to this task's own addresses even when it joined a pending entity with its own
            // destination list.
            for (Address destination : addresses) {
                if (validAddress(destination)) {
                    sendMsgTo(destination, syncMessage);
                } else {
                    // Addresses outside the current view count as confirmed so the entity can
                    // still finish; check ignores any address the entity does not list.
                    entity.confirm(destination);
                    FineLoggerFactory.getLogger().error("{} is not at current view, ignored.", destination);
                }
            }
            // Returned once every send has been tried; replicate waits for this before building
            // its SyncFuture.
            return entity;
        }
    }
}
