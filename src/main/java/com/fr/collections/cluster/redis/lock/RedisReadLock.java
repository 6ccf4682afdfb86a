/*
 * Runs the read-lock Lua scripts of the redis_lock set against one Redis key, passing the holder's
 * name and lease as arguments. The lease stored at acquire is the one the watchdog renews and the
 * one unlock sends. Unlock and force unlock also send an encoded unlock message and the Redis
 * channel to publish it on, so threads waiting in acquire wake.
 */
package com.fr.collections.cluster.redis.lock;

import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.pubsub.LockPubSub;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * The read side of a read/write lock: the same Redis hash as the write lock, in mode "read", with
 * a hold count per reading thread. The thread that holds the write lock may read too.
 */
public class RedisReadLock extends RedisLock {

    private static final String RW_LOCK_PREFIX = "rw_lock";

    public RedisReadLock(String name, RedisCollectionsClient collectionsClient, FineJedisPool pool) {
        super(name, collectionsClient, pool);
    }

    @Override
    public String getSaveName() {
        return prefixName(keyPrefix, prefixName(RW_LOCK_PREFIX, name));
    }

    @Override
    protected String getChannelName() {
        return prefixName(getKeyPrefix(), prefixName("redis__rwlock__channel__", getName()));
    }

    @Override
    protected Long doTryAcquire(long leaseTime, TimeUnit timeUnit, long threadId) {
        // This is set before the script runs because the renewal scheduled after a successful
        // acquire and a later doUnlock both read this field; a lock or tryLock call passes the
        // watchdog timeout here.
        this.internalLockLeaseTime = timeUnit.toMillis(leaseTime);
        // The second holder name, with ":write" added, names the same thread's write hold, so the
        // script gets both forms.
        return LONG_CONVERTOR.convert(eval(encodeString(getScriptById("redisReadLockDoTryLock")), Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeLongParameter(internalLockLeaseTime), encodeString(getLockName(threadId)),
                        encodeString(getLockName(threadId) + ":write"))), null);
    }

    @Override
    public Boolean doUnlock(long threadId) {
        // The message carries this lock's channel name as its prefix, which is the form the
        // LockPubSub waiters of acquire hear once the prefix is taken off.
        return BOOLEAN_CONVERTOR.convert(eval(encodeString(getScriptById("redisReadLockDoUnlock")), Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeString(getUnLockMessage(LockPubSub.unlockMessage)), encodeLongParameter(internalLockLeaseTime),
                        encodeString(getLockName(threadId)), encodeString(getLockChannelName()))), null);
    }

    @Override
    public boolean forceUnlock() {
        // Renewals in this JVM of every holder of this key are cancelled first, so the watchdog
        // stops renewing the lease the script removes.
        cancelExpirationRenewal(null);
        return BOOLEAN_CONVERTOR.convert(eval(encodeString(getScriptById("redisReadLockDoForceUnlock")), Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeString(getUnLockMessage(LockPubSub.unlockMessage)), encodeString(getLockChannelName()))));
    }

    @Override
    public boolean isLocked() {
        // This is false when the key is absent or is held in another mode.
        return "read".equals(hget(getSaveName(), "mode"));
    }

    /**
     * As with the read lock of the JDK, readers have no condition.
     */
    @Override
    public Condition newCondition() {
        throw new UnsupportedOperationException();
    }
}
