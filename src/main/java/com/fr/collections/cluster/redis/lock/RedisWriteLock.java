/*
 * Write half of a Redis read-write lock, stored under a key in the rw_lock namespace and acquired
 * and released through Lua scripts. fikTryLock calls doTryAcquire, which records the lease and
 * runs the acquire script with an owner name suffixed ":write"; a null reply means the lock was
 * taken, and expiration renewal is then scheduled. doUnlock and forceUnlock run scripts that also
 * publish the unlock message on the lock channel, and isLocked reads the hash's mode field.
 */
package com.fr.collections.cluster.redis.lock;

import com.fr.collections.api.FineLock;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.pubsub.LockPubSub;
import com.fr.log.FineLoggerFactory;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * redis fine lock
 */
public class RedisWriteLock extends RedisLock implements FineLock {

    private static final String RW_LOCK_PREFIX = "rw_lock";

    public RedisWriteLock(String name, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        super(name, collectionsClient, pool);
    }

    @Override
    public String getSaveName() {
        return prefixName(keyPrefix, prefixName(RW_LOCK_PREFIX, name));
    }

    protected String getChannelName() {
        return prefixName(getKeyPrefix(), prefixName("redis__rwlock__channel__", getName()));
    }

    @Override
    protected String getLockName(long threadId) {
        // The ":write" suffix keeps the write holder's owner name apart from the plain lock name
        // that the base class builds for the same thread.
        return super.getLockName(threadId) + ":write";
    }

    @Override
    protected Long doTryAcquire(long leaseTime, TimeUnit timeUnit, long threadId) {
        // Stored so that doUnlock passes the same lease length to its script.
        this.internalLockLeaseTime = timeUnit.toMillis(leaseTime);

        final String script = getScriptById("redisWriteLockDoTryLock");
        // A null reply means the lock was acquired; any other value means it is held elsewhere.
        return LONG_CONVERTOR.convert(eval(encodeString(script), Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeLongParameter(internalLockLeaseTime), encodeString(getLockName(threadId)))), null);
    }

    @Override
    public Boolean doUnlock(long threadId) {
        final String script = getScriptById("redisWriteLockDoUnlock");
        return BOOLEAN_CONVERTOR.convert(eval(encodeString(script), Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeString(getUnLockMessage(LockPubSub.unlockMessage)), encodeLongParameter(internalLockLeaseTime),
                        encodeString(getLockName(threadId)), encodeString(getLockChannelName()))), null);
    }

    @Override
    public boolean forceUnlock() {
        // Renewal is cancelled first so the watchdog does not extend a key the script is about to
        // delete.
        cancelExpirationRenewal(null);
        final String script = getScriptById("redisWriteLockDoForceUnlock");
        return BOOLEAN_CONVERTOR.convert(eval(encodeString(script), Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeString(getUnLockMessage(LockPubSub.unlockMessage)), encodeString(getLockChannelName())))).booleanValue();
    }

    @Override
    public boolean isLocked() {
        return "write".equals(hget(getSaveName(), "mode"));
    }

    @Override
    protected boolean fikTryLock(long waitTime, TimeUnit timeUnit, long threadId) {
        Long ttl;
        // A waitTime other than -1 becomes the lease length; -1 falls back to the watchdog
        // timeout, e.g. 30 000 ms, and renewal is scheduled in either case on success.
        if (waitTime != -1) {
            ttl = doTryAcquire(waitTime, timeUnit, threadId);
        } else {
            ttl = doTryAcquire(this.getConfig().getLockWatchdogTimeout(), TimeUnit.MILLISECONDS, threadId);
        }
        if (ttl == null) {
            scheduleExpirationRenewal(threadId);
            FineLoggerFactory.getLogger().debug("try lock success name {}, node {} , thread id {}", getName(), nodeId, threadId);
        }

        return ttl == null;
    }

    @Override
    public Condition newCondition() {
        // The condition's await unlocks and relocks this write lock, so it must be called while
        // this lock is held.
        return new RedisLockCondition(getName(), this, getCollectionsClient(), getPool());
    }
}
