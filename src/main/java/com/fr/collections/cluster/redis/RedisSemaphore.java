/*
 * A distributed counting semaphore whose permit count lives under one Redis key (getSaveName) and
 * is changed only by scripts fetched by id under the "redis_semaphore" group. The non-blocking
 * tryAcquire runs the acquire script once. Blocking acquire and timed tryAcquire try once, then
 * subscribe a per-thread SemaphoreSubscribeItem to a channel derived from the key and loop: retry
 * the script, then wait on the item's latch. Messages on that channel feed the latch through
 * onMessage, and release passes the channel name to its script. Each subscription is undone in a
 * finally block.
 */
package com.fr.collections.cluster.redis;

import com.fr.collections.api.FineSemaphore;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.cluster.redis.pubsub.RedisPubSubCentre;
import com.fr.collections.cluster.redis.pubsub.SubscribeItem;
import com.fr.collections.cluster.redis.pubsub.SubscribeLatch;
import com.fr.log.FineLoggerFactory;
import com.fr.store.impl.redis.accessor.FineJedisPool;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * semaphore
 */
public class RedisSemaphore extends RedisObject implements FineSemaphore {
    /**
     * 节点id
     * ${nodeId}:${name}
     */
    private String entryName;

    /**
     * Group key handed to super.getScriptById, so every script id used in this class is looked up
     * under this group.
     */
    private final String SCRIPT_KEY = "redis_semaphore";

    /**
     * constructor
     *
     * @param name   name
     * @param client client
     * @param pool   pool
     */
    public RedisSemaphore(String name, RedisCollectionsClient client, FineJedisPool pool) {
        super(name, client, pool);
        init();
    }

    private void init() {
        // Prefix for waiter ids; getSemaphoreId appends the thread id, giving ids of the form
        // nodeId:name:threadId.
        entryName = nodeId + ":" + name;
    }

    /**
     * get a Permits and block when there is no enough Permits
     *
     * @throws InterruptedException
     */
    @Override
    public void acquire() throws InterruptedException {
        acquire(1);
    }

    /**
     * get {@code permits} number of Permits and block when there is no enough Permits
     *
     * @param permits the amount.
     * @throws InterruptedException
     */
    @Override
    public void acquire(int permits) throws InterruptedException {
        // Fast path: when permits are free, no subscription is made at all.
        if (tryAcquire(permits)) {
            return;
        }

        long threadId = Thread.currentThread().getId();

        // The loop retries the script after subscribing, which catches permits released between
        // the failed attempt above and the subscription, when no message could yet reach this
        // item.
        SemaphoreSubscribeItem item = createSubscribeItem(threadId);
        subscribe(threadId, item);

        try {
            while (true) {
                if (tryAcquire(permits)) {
                    return;
                }
                // Waking here does not guarantee the permits are still free in Redis, since other
                // waiters compete for them, so the loop runs the script again rather than
                // returning.
                item.getLatch().acquire(permits);
            }
        } finally {
            // In a finally block so that an interrupt or exception still removes the item from the
            // pub/sub centre.
            unsubscribe(threadId, item);
        }
    }

    @Override
    public boolean tryAcquire() {
        return tryAcquire(1);
    }

    @Override
    public boolean tryAcquire(int permits) {
        // Negative counts are rejected, and zero succeeds without calling Redis.
        if (permits < 0) {
            throw new IllegalArgumentException("Permits amount can't be negative");
        }

        if (permits == 0) {
            return true;
        }

        String script = getScriptById("redisSemaphoreDoTryAcquire");

        // The key goes as the script's key and the count as its argument; the reply becomes a
        // boolean, with false given to the converter as the fallback.
        return BOOLEAN_CONVERTOR.convert(
                eval(encodeString(script),
                        Arrays.asList(encodeString(getSaveName())),
                        Arrays.asList(encodeIntParameter(permits))),
                false);

    }

    @Override
    public boolean tryAcquire(long timeout, TimeUnit unit) throws InterruptedException {
        return tryAcquire(1, timeout, unit);
    }

    @Override
    public boolean tryAcquire(int permits, long timeout, TimeUnit unit) throws InterruptedException {
        // A single millisecond budget is reduced by the time each step takes. For example, with
        // 1000 ms, a 30 ms first try leaves 970, a 50 ms subscribe leaves 920, and so on; any step
        // that drives it below zero returns false.
        long timeoutMillis = unit.toMillis(timeout);

        long start = System.currentTimeMillis();

        if (tryAcquire(permits)) {
            return true;
        }

        timeoutMillis -= System.currentTimeMillis() - start;
        if (timeoutMillis < 0) {
            return false;
        }

        long threadId = Thread.currentThread().getId();

        SemaphoreSubscribeItem item = createSubscribeItem(threadId);

        long subscribeStart = System.currentTimeMillis();
        subscribe(threadId, item);
        try {
            timeoutMillis -= System.currentTimeMillis() - subscribeStart;
            if (timeoutMillis < 0) {
                return false;
            }

            while (true) {

                long popStart = System.currentTimeMillis();
                if (tryAcquire(permits)) {
                    return true;
                }

                timeoutMillis -= System.currentTimeMillis() - popStart;
                if (timeoutMillis < 0) {
                    return false;
                }

                long waitStart = System.currentTimeMillis();

                // The wait is bounded by the remaining budget, and its result is ignored because
                // the next pass re-checks Redis either way.
                item.getLatch().tryAcquire(permits, timeoutMillis, TimeUnit.MILLISECONDS);
                timeoutMillis -= System.currentTimeMillis() - waitStart;
                if (timeoutMillis < 0) {
                    return false;
                }

            }


        } finally {
            unsubscribe(threadId, item);
        }
    }

    @Override
    public void release() {
        release(1);
    }

    @Override
    public void release(int permits) {
        doRelease(permits);
    }

    private void doRelease(int permits) {
        AtomicInteger integer = new AtomicInteger(0);
        if (permits < 0) {
            throw new IllegalArgumentException("Permits amount can't be negative");
        }

        if (permits == 0) {
            return;
        }

        String script = getScriptById("redisSemaphoreDoRelease");

        // Besides the count, the script receives the channel name that waiters are subscribed to.
        eval(encodeString(script),
                Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeIntParameter(permits), encodeString(getChannelName())));

        FineLoggerFactory.getLogger().debug("pub {}, {}", getChannelName(), integer.incrementAndGet());
    }

    @Override
    public int availablePermits() {
        // Reads the counter directly, outside any script, and parses the stored bytes as a decimal
        // integer.
        return Integer.parseInt(new String(get(encodeString(getSaveName()))));
    }

    @Override
    public int drainPermits() {

        String script = getScriptById("redisSemaphoreDrainPermits");

        // Runs with one key, and the script's reply is converted from its string form to an int.
        return STRING_INTEGER_CONVERTOR.convert(
                eval(encodeString(script),
                        1,
                        encodeString(getSaveName()))

        );
    }

    @Override
    public boolean trySetPermits(int permits) {
        // The script receives the count and the channel name, and its reply is converted to a
        // boolean with false as the fallback.
        String script = getScriptById("redisSemaphoreTrySetPermits");

        return BOOLEAN_CONVERTOR.convert(
                eval(encodeString(script),
                        Arrays.asList(encodeString(getSaveName())),
                        Arrays.asList(
                                encodeIntParameter(permits),
                                encodeString(getChannelName())
                        )),
                false);
    }

    @Override
    public void reducePermits(int permits) {
        String script = getScriptById("redisSemaphoreReducePermits");

        eval(encodeString(script),
                Arrays.asList(encodeString(getSaveName())),
                Arrays.asList(encodeIntParameter(permits)));
    }

    protected String getEntryName() {
        return entryName;
    }

    protected void subscribe(long threadId, SubscribeItem item) {
        FineLoggerFactory.getLogger().debug("subscribe {} , thread id {}", getChannelName(), threadId);
        RedisPubSubCentre.getInstance().subscribe(getCollectionsClient(), getChannelName(), item);
    }


    protected void unsubscribe(long threadId, SubscribeItem item) {
        FineLoggerFactory.getLogger().debug("unsubscribe {} , thread id {}", getChannelName(), threadId);
        RedisPubSubCentre.getInstance().unsubscribe(getCollectionsClient(), getChannelName(), item);
    }

    @Override
    public String getSaveName() {
        // The key is keyPrefix, then "semaphore", then the name; getChannelName builds on it, so
        // each semaphore has its own channel.
        return prefixName(keyPrefix, prefixName("semaphore", name));
    }

    @Override
    public String getScriptById(String scriptId) {
        return super.getScriptById(SCRIPT_KEY, scriptId);
    }

    /**
     * One item is created per waiting call. onMessage parses the message as an integer and
     * releases that many on the latch, which wakes waits in acquire and in the timed tryAcquire; a
     * non-numeric message throws NumberFormatException.
     */
    class SemaphoreSubscribeItem extends SubscribeLatch {

        /**
         * @param semaphoreId semaphore id of the waiting thread
         */
        public SemaphoreSubscribeItem(String semaphoreId) {
            super(semaphoreId);
        }

        @Override
        public void onMessage(String message) {

            getLatch().release(Integer.parseInt(message));
        }
    }

    protected String getChannelName() {

        return prefixName(getSaveName(), "__channel");
    }

    private SemaphoreSubscribeItem createSubscribeItem(long threadId) {
        // The id ties the item to this node, this semaphore name and the waiting thread.
        return new SemaphoreSubscribeItem(getSemaphoreId(threadId));
    }

    private String getSemaphoreId(long threadId) {
        return getEntryName() + ":" + threadId;
    }


}
