/*
 * Implements a Condition whose waiters are kept in a Redis list and woken through a hierarchical
 * pub/sub channel. A waiting thread appends its own id to the list, releases the FineLock it was
 * given, subscribes a listener and then loops: it asks a script for its id's position in the list
 * and blocks on the listener's semaphore until a message, the deadline or a poll period ends the
 * block. The wait ends once the id is gone from the list or the deadline has passed, and the lock
 * is taken again before returning. The caller must hold that lock beforehand, since every waiting
 * path starts with unlock.
 */
package com.fr.collections.cluster.redis.lock;

import com.fr.collections.api.FineLock;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.RedisObject;
import com.fr.collections.cluster.redis.pubsub.HierarchicalChannel;
import com.fr.collections.cluster.redis.pubsub.HierarchicalChannelListener;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

import org.jetbrains.annotations.NotNull;

/**
 * 基于redis的条件等待实现类
 */
public class RedisLockCondition extends RedisObject implements Condition {

    private FineLock lock;
    private static final String WAIT_QUEUED_NAME = "wait_queued";
    private static final String SCRIPT_KEY = "redis_lock";
    /**
     * Set by init to nodeId plus condition name; it prefixes every waiter id, so equal thread ids
     * under different nodeId values give distinct queue entries.
     */
    private String entryName;

    /**
     * Sentinel for "no deadline", used both as the timeout argument and as the computed end time
     * in waitSignal.
     */
    private static final long NOT_TIME_OUT = -1;

    public RedisLockCondition(String name, FineLock lock, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        super(name, collectionsClient, pool);
        this.lock = lock;
        init();
    }

    private void init() {
        entryName = nodeId + ":" + name;
    }

    @Override
    public void await() throws InterruptedException {
        long threadId = Thread.currentThread().getId();
        // The entry is queued while the lock is still held, so a signal sent just after the unlock
        // already finds this waiter in the list.
        addWaitSignalToQueued(threadId);
        lock.unlock();
        try {
            waitSignal(threadId, NOT_TIME_OUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // On interrupt the entry is removed so a later signal is not spent on this thread, and
            // the lock is retaken so the caller holds it again when the exception reaches it.
            leaveQueue(threadId);
            lock.lock();
            throw e;
        }
        lock.lock();
    }

    @Override
    public void awaitUninterruptibly() {
        long threadId = Thread.currentThread().getId();
        addWaitSignalToQueued(threadId);

        lock.unlock();
        // Each interrupt during the wait is logged and the wait restarts with a fresh
        // subscription; the queue entry stays in place, so only a signal ends this call.
        doWaitSignalNoInterrupted(threadId);
        lock.lock();
    }

    private void doWaitSignalNoInterrupted(long threadId) {
        try {
            waitSignal(threadId, NOT_TIME_OUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            FineLoggerFactory.getLogger().info("doWaitSignalNoInterrupted Interrupted");
            doWaitSignalNoInterrupted(threadId);
        }
    }

    @Override
    public long awaitNanos(long nanosTimeout) throws InterruptedException {
        // The remaining time is computed at millisecond resolution: with 5 000 000 000 ns given
        // and 1 200 ms spent, the result is 5e9 - 1.2e9 = 3.8e9 ns; a result of zero or less means
        // the time ran out.
        long before = System.currentTimeMillis();
        await(nanosTimeout, TimeUnit.NANOSECONDS);
        long after = System.currentTimeMillis();
        long spentTime = after - before;
        return nanosTimeout - TimeUnit.MILLISECONDS.toNanos(spentTime);
    }

    @Override
    public boolean await(long time, TimeUnit unit) throws InterruptedException {
        // Returns before queuing or unlocking, so a non-positive timeout leaves the lock held and
        // untouched.
        if (time <= 0) {
            return false;
        }
        long threadId = Thread.currentThread().getId();
        addWaitSignalToQueued(threadId);

        lock.unlock();
        try {
            waitSignal(threadId, time, unit);
        } catch (InterruptedException e) {
            leaveQueue(threadId);
            lock.lock();
            throw e;
        }
        lock.lock();

        // True only if a signal removed this thread's entry from the queue. False if the time ran
        // out while the entry was still queued; it is taken out then.
        return !leaveQueue(threadId);
    }

    /**
     * Takes this thread's entry out of the wait queue, so that no later signal is spent on a
     * waiter that has left; true when it was still there.
     */
    private boolean leaveQueue(long threadId) {
        // LREM with count 1 removes the first matching entry only; a reply above zero means the id
        // was still queued.
        return execute(jedis -> jedis.lrem(encodeString(getWaitQueuedName()), 1, encodeString(getWaitConditionId(threadId)))) > 0;
    }

    @Override
    public boolean awaitUntil(@NotNull Date deadline) throws InterruptedException {
        long abstime = deadline.getTime();
        long currentStamp = System.currentTimeMillis();
        // A deadline already reached returns false without releasing the lock.
        if (currentStamp >= abstime) {
            return false;
        }

        // The deadline becomes a relative wait: a deadline 3 000 ms ahead turns into await(3000,
        // MILLISECONDS).
        return await(abstime - currentStamp, TimeUnit.MILLISECONDS);
    }

    @Override
    public void signal() {
        final String script = getScriptById("redisLockConditionDoSignal");
        // The script gets the queue key as its only key and the publish channel name plus this
        // condition's message prefix as arguments; its integer result is only logged.
        int ret = INT_CONVERTOR.convert(eval(encodeString(script), Arrays.asList(encodeString(getWaitQueuedName())),
                Arrays.asList(encodeString(getPublishName()), encodeString(getMessagePrefix())))).intValue();
        FineLoggerFactory.getLogger().debug("signal to channel ret {}", ret);
    }

    @Override
    public void signalAll() {
        final String script = getScriptById("redisLockConditionDoSignalAll");
        // Unlike signal, the argument is a complete encoded SIGNAL_ALL message, which every
        // ConditionSubscribeItem on this channel answers by releasing a permit.
        int ret = INT_CONVERTOR.convert(eval(encodeString(script), Arrays.asList(encodeString(getWaitQueuedName())),
                Arrays.asList(encodeString(getPublishName()), encodeString(encodePublishMessage(ConditionSubscribeItem.SIGNAL_ALL))))).intValue();
        FineLoggerFactory.getLogger().debug("signal all ret {}", ret);
    }

    private void addWaitSignalToQueued(long threadId) {
        // RPUSH appends at the tail, so the list holds waiters in the order they began waiting.
        rpush(encodeString(getWaitQueuedName()), encodeString(getWaitConditionId(threadId)));
    }

    private String getPublishName() {
        return getLockChannel().getPublishName();
    }

    private String encodePublishMessage(String message) {
        return getLockChannel().encodeMessage(getHierarchicalChannelName(), message);
    }

    public String getMessagePrefix() {
        return getLockChannel().getMessagePrefix(getHierarchicalChannelName());
    }

    private String getHierarchicalChannelName() {
        // One channel name serves every waiter on this condition; each listener filters messages
        // by its own id.
        return prefixName("redis_lock_condition", getName());
    }

    /**
     * 等待信号，timeout不大于0时一直等待，直到不在等待队列中
     */
    private void waitSignal(long threadId, long timeout, TimeUnit unit) throws InterruptedException {
        ConditionSubscribeItem listener = createSubscribeItem(threadId);
        try {
            // Subscribing before the first queue check means a message arriving between a check
            // and tryAcquire still leaves a permit, so the wake-up is not lost.
            subscribe(threadId, listener);

            long endTime = 0;
            if (timeout > 0) {
                // The relative timeout becomes an absolute end time, e.g. 2 s from now gives
                // endTime = now + 2000 ms.
                endTime = System.currentTimeMillis() + unit.toMillis(timeout);
            } else {
                endTime = NOT_TIME_OUT;
            }

            // A semaphore wake only triggers another queue check; a SIGNAL_ALL or a timed-out poll
            // loops again while the id is still listed.
            while (!endWaitSignal(endTime) && waitQueueItemIndex(threadId) != -1) {
                try {
                    //信号量等待peroid毫秒
                    listener.getLatch().tryAcquire(getNextTimeOut(endTime), TimeUnit.MILLISECONDS);
                } catch (InterruptedException exception) {
                    FineLoggerFactory.getLogger().error("redis lock condition {} waitSignal InterruptedException", getWaitQueuedName());
                    throw exception;
                }
            }
        } finally {
            // Runs on every exit, including interrupts, so the listener never stays registered
            // after the wait.
            unsubscribe(threadId, listener);
        }
    }

    boolean endWaitSignal(long endTime) {
        if (endTime == NOT_TIME_OUT) {
            return false;
        }
        // True only once the current time is strictly past the end time.
        return System.currentTimeMillis() - endTime > 0;
    }

    long getNextTimeOut(long endTime) {
        if (endTime == NOT_TIME_OUT) {
            // Without a deadline the wait is split into polls of a third of the watchdog timeout,
            // e.g. 30 000 ms gives queue checks every 10 000 ms.
            return getConfig().getLockWatchdogTimeout() / 3;
        }
        // Remaining milliseconds, clamped at 0 when the deadline passed between the loop check and
        // this call.
        return Math.max(endTime - System.currentTimeMillis(), 0);
    }

    private int waitQueueItemIndex(long threadId) {
        String script = getScriptById("redisLockConditionIndexOf");
        // The loop treats a result of -1 as "id not in the list", which ends the wait.
        return INT_CONVERTOR.convert(eval(encodeString(script), 1,
                        encodeString(getWaitQueuedName()), encodeString(getWaitConditionId(threadId))))
                .intValue();
    }

    @Override
    public String getSaveName() {
        return prefixName(keyPrefix, prefixName("lock_condition", name));
    }

    @Override
    public String getScriptById(String id) {
        return getScriptById(SCRIPT_KEY, id);
    }

    private String getWaitQueuedName() {
        return prefixName(getSaveName(), WAIT_QUEUED_NAME);
    }

    private String getWaitQueuedChannel() {
        return prefixName(getSaveName(), "__channel");
    }

    private String getWaitConditionId(long threadId) {
        // Format nodeId:name:threadId; the same string is stored in the list and matched against
        // incoming messages.
        return getEntryName() + ":" + threadId;
    }

    protected String getEntryName() {
        return entryName;
    }

    protected void subscribe(long threadId, HierarchicalChannelListener listener) {
        FineLoggerFactory.getLogger().debug("subscribe {} , thread id {}", getWaitQueuedName(), threadId);
        getLockChannel().subscribe(getHierarchicalChannelName(), listener);
    }

    private HierarchicalChannel getLockChannel() {
        return getCollectionsClient().getLockChannel();
    }

    private ConditionSubscribeItem createSubscribeItem(long threadId) {
        return new ConditionSubscribeItem(getWaitConditionId(threadId), threadId);
    }

    protected void unsubscribe(long threadId, HierarchicalChannelListener listener) {
        FineLoggerFactory.getLogger().debug("unsubscribe {} , thread id {}", getWaitQueuedName(), threadId);
        getLockChannel().unsubscribe(getHierarchicalChannelName(), listener);
    }

    /**
     * Per-wait listener whose semaphore starts with no permits; each matching message adds one
     * permit and wakes tryAcquire in waitSignal.
     */
    class ConditionSubscribeItem implements HierarchicalChannelListener {

        private final Semaphore latch = new Semaphore(0);
        private String id;
        private long threadId;
        private int counter;
        public static final String SIGNAL_ALL = "__signal__all__";

        public ConditionSubscribeItem(String id, long threadId) {
            this.id = id;
            this.threadId = threadId;
        }

        public void aquire() {
            this.counter += 1;
        }

        public int release() {
            return --this.counter;
        }

        public Semaphore getLatch() {
            return latch;
        }

        @Override
        public void onMessage(String message) {
            // A message equal to this waiter's id or the SIGNAL_ALL marker adds a permit; any
            // other message is ignored.
            if (StringUtils.equals(message, id)) {
                FineLoggerFactory.getLogger().debug("release lock condition channel {}", id);
                latch.release();
            }
            if (StringUtils.equals(SIGNAL_ALL, message)) {
                FineLoggerFactory.getLogger().debug("release lock condition all channel {}", id);
                latch.release();
            }
        }
    }
}
