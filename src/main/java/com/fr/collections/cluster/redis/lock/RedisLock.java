package com.fr.collections.cluster.redis.lock;

import com.fr.collections.api.FineLock;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.RedisObject;
import com.fr.collections.cluster.redis.pubsub.HierarchicalChannel;
import com.fr.collections.cluster.redis.pubsub.LockPubSub;
import com.fr.log.FineLoggerFactory;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A lock in Redis held by a thread of a node, with a lease that a watchdog renews while it is held.
 * A thread that finds it taken waits for an unlock message on the client's lock channel, and looks
 * again at least every third of the watchdog timeout.
 */
public abstract class RedisLock extends RedisObject implements FineLock {

    private static final String SCRIPT_KEY = "redis_lock";
    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "FineCollections Redis lock watchdog");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The renewals running, by lock key and holder.
     */
    private static final Map<String, ScheduledFuture<?>> RENEWALS = new ConcurrentHashMap<String, ScheduledFuture<?>>();

    /**
     * The lease of the last acquire, in ms.
     */
    protected long internalLockLeaseTime;

    public RedisLock(String name, RedisCollectionsClient client, FineJedisPool pool) {
        super(name, client, pool);
        internalLockLeaseTime = getConfig().getLockWatchdogTimeout();
    }

    /**
     * The holder name of a thread of this node.
     */
    protected String getLockName(long threadId) {
        return nodeId + ":" + name + ":" + threadId;
    }

    /**
     * Null when taken, else the time in ms the holder's lease has left.
     */
    protected abstract Long doTryAcquire(long leaseTime, TimeUnit timeUnit, long threadId);

    /**
     * True when released, false when still held by the thread, null when the thread holds none.
     */
    public abstract Boolean doUnlock(long threadId);

    /**
     * The name on the lock channel its unlock messages go to.
     */
    protected abstract String getChannelName();

    /**
     * One attempt, with the wait time as the lease; -1 takes the watchdog timeout.
     */
    protected boolean fikTryLock(long waitTime, TimeUnit timeUnit, long threadId) {
        long lease = waitTime != -1 ? timeUnit.toMillis(waitTime) : getConfig().getLockWatchdogTimeout();
        Long ttl = doTryAcquire(lease, TimeUnit.MILLISECONDS, threadId);
        if (ttl == null) {
            scheduleExpirationRenewal(threadId);
        }
        return ttl == null;
    }

    @Override
    public boolean tryLock() {
        return fikTryLock(-1, TimeUnit.MILLISECONDS, Thread.currentThread().getId());
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
        return acquire(unit.toMillis(time));
    }

    @Override
    public void lockInterruptibly() throws InterruptedException {
        acquire(-1);
    }

    @Override
    public void lock() {
        boolean interrupted = false;
        while (true) {
            try {
                acquire(-1);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits until the lock is taken or, for a wait of 0 or more ms, until that has passed.
     */
    private boolean acquire(long waitMillis) throws InterruptedException {
        long threadId = Thread.currentThread().getId();
        if (fikTryLock(-1, TimeUnit.MILLISECONDS, threadId)) {
            return true;
        }
        long deadline = System.currentTimeMillis() + waitMillis;
        LockPubSub waiter = new LockPubSub();
        getLockChannel().subscribe(getChannelName(), waiter);
        try {
            while (true) {
                if (fikTryLock(-1, TimeUnit.MILLISECONDS, threadId)) {
                    return true;
                }
                long wait = getConfig().getLockWatchdogTimeout() / 3;
                if (waitMillis >= 0) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    wait = Math.min(wait, left);
                }
                waiter.getLatch().tryAcquire(wait, TimeUnit.MILLISECONDS);
            }
        } finally {
            getLockChannel().unsubscribe(getChannelName(), waiter);
        }
    }

    @Override
    public void unlock() {
        long threadId = Thread.currentThread().getId();
        Boolean released = doUnlock(threadId);
        if (released == null) {
            throw new IllegalMonitorStateException("Lock " + getName() + " is not held by node " + nodeId + " thread " + threadId);
        }
        if (released) {
            cancelExpirationRenewal(threadId);
        }
    }

    /**
     * Renews the thread's lease every third of it while the thread holds the lock.
     */
    protected void scheduleExpirationRenewal(final long threadId) {
        final String entry = getRenewalName(threadId);
        final long lease = internalLockLeaseTime;
        RENEWALS.computeIfAbsent(entry, k -> WATCHDOG.scheduleAtFixedRate(() -> {
            try {
                Object held = eval(encodeString(getScriptById("redisLockRenewExpiration")), Arrays.asList(encodeString(getSaveName())),
                        Arrays.asList(encodeLongParameter(lease), encodeString(getLockName(threadId))));
                if (!BOOLEAN_CONVERTOR.convert(held)) {
                    cancelExpirationRenewal(threadId);
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }, lease / 3, lease / 3, TimeUnit.MILLISECONDS));
    }

    /**
     * Stops the renewal of the thread's lease, or of every holder of this node when null.
     */
    public void cancelExpirationRenewal(Long threadId) {
        String prefix = threadId == null ? getSaveName() + "|" : getRenewalName(threadId);
        for (String entry : RENEWALS.keySet()) {
            if (threadId == null ? entry.startsWith(prefix) : entry.equals(prefix)) {
                ScheduledFuture<?> renewal = RENEWALS.remove(entry);
                if (renewal != null) {
                    renewal.cancel(false);
                }
            }
        }
    }

    private String getRenewalName(long threadId) {
        return getSaveName() + "|" + getLockName(threadId);
    }

    public String getUnLockMessage(String message) {
        return getLockChannel().encodeMessage(getChannelName(), message);
    }

    public String getLockChannelName() {
        return getLockChannel().getPublishName();
    }

    private HierarchicalChannel getLockChannel() {
        return getCollectionsClient().getLockChannel();
    }

    @Override
    public String getScriptById(String id) {
        return getScriptById(SCRIPT_KEY, id);
    }
}
