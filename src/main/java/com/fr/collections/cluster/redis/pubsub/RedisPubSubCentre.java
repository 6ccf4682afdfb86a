/*
 * Keeps one Subscription per client, made on that client's first subscribe, and hands each Redis
 * message to the items registered for its channel. A subscribe records the item. It then either
 * starts a daemon thread whose connection subscribes to every channel with items, or asks the live
 * connection for the new channel, and then waits for Redis to confirm. Unsubscribing only drops
 * the item. Close unsubscribes the connection, which ends its thread, so the next subscribe starts
 * a new one.
 */
package com.fr.collections.cluster.redis.pubsub;

import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.log.FineLoggerFactory;
import com.fr.store.impl.redis.accessor.FineJedis;
import com.fr.store.impl.redis.accessor.RedisPubSub;
import com.fr.store.impl.redis.api.FineRedisPubSub;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Hands the messages of Redis channels to the items subscribed to them. Each client has one
 * subscriber connection, held by a thread of its own while it listens.
 */
public class RedisPubSubCentre {

    private static final RedisPubSubCentre INSTANCE = new RedisPubSubCentre();
    private static final long CONFIRM_TIMEOUT = 10000L;

    private final Map<RedisCollectionsClient, Subscription> subscriptions = new ConcurrentHashMap<RedisCollectionsClient, Subscription>();

    public static RedisPubSubCentre getInstance() {
        return INSTANCE;
    }

    /**
     * Returns once Redis has confirmed the channel, so the item hears every later message on it.
     */
    public void subscribe(RedisCollectionsClient client, String channel, SubscribeItem item) {
        // add is synchronized per client, so a subscribe waiting up to ten seconds for
        // confirmation holds up other subscribes on the same client.
        subscriptions.computeIfAbsent(client, Subscription::new).add(channel, item);
    }

    /**
     * The item hears no more; the connection stays subscribed to the channel for the next one.
     */
    public void unsubscribe(RedisCollectionsClient client, String channel, SubscribeItem item) {
        Subscription subscription = subscriptions.get(client);
        if (subscription != null) {
            subscription.remove(channel, item);
        }
    }

    public void close(RedisCollectionsClient client) {
        // The Subscription is removed from the map before it is closed, so a later subscribe
        // builds a new one instead of reusing it.
        Subscription subscription = subscriptions.remove(client);
        if (subscription != null) {
            subscription.close();
        }
    }

    private static class Subscription implements FineRedisPubSub {

        private final RedisCollectionsClient client;
        private final Map<String, Set<SubscribeItem>> items = new ConcurrentHashMap<String, Set<SubscribeItem>>();
        /**
         * The channels asked of Redis, each with a latch that its confirmation opens.
         */
        private final Map<String, CountDownLatch> confirmed = new ConcurrentHashMap<String, CountDownLatch>();
        private RedisPubSub pubSub;
        private Thread thread;

        Subscription(RedisCollectionsClient client) {
            this.client = client;
        }

        synchronized void add(String channel, SubscribeItem item) {
            // The item must be added before listen, because listen builds its channel list from
            // the keys of this map.
            items.computeIfAbsent(channel, k -> new CopyOnWriteArraySet<SubscribeItem>()).add(item);
            // The thread is null on the first call and dead once its blocking subscribe has
            // returned or failed; in both cases the whole connection is rebuilt.
            if (thread == null || !thread.isAlive()) {
                // a connection that was lost took every channel with it
                confirmed.clear();
                listen();
            } else if (!confirmed.containsKey(channel)) {
                // The latch exists before the request is sent, so a fast confirmation always finds
                // it.
                confirmed.put(channel, new CountDownLatch(1));
                pubSub.subscribe(channel);
            }
            try {
                if (!confirmed.get(channel).await(CONFIRM_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    throw new IllegalStateException("Redis did not confirm the subscription to " + channel);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the wait is turned into an unchecked
                // failure.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }

        /**
         * Subscribes a new connection to every channel that has items.
         */
        private void listen() {
            // This is a snapshot of the channels; a channel added later goes through the
            // live-connection branch of add.
            final String[] channels = items.keySet().toArray(new String[0]);
            for (String channel : channels) {
                confirmed.put(channel, new CountDownLatch(1));
            }
            pubSub = new RedisPubSub(this) {
                @Override
                public void onSubscribe(String channel, int subscribedChannels) {
                    // A confirmation for a channel with no latch is ignored.
                    CountDownLatch latch = confirmed.get(channel);
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            };
            // The thread keeps the pubSub it was built with even if a later listen replaces the
            // field.
            final RedisPubSub current = pubSub;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    FineJedis jedis = null;
                    try {
                        jedis = client.getPool().getResource();
                        // This call blocks the thread until every channel is unsubscribed or the
                        // connection fails; the thread then ends, and the next add sees it as
                        // dead.
                        jedis.subscribe(current, channels);
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error(e.getMessage(), e);
                    } finally {
                        if (jedis != null) {
                            jedis.close();
                        }
                    }
                }
            }, "FineCollections Redis subscriber");
            // The subscriber thread does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void remove(String channel, SubscribeItem item) {
            Set<SubscribeItem> set = items.get(channel);
            if (set != null) {
                // The channel stays in the map, and stays subscribed, with an empty set.
                set.remove(item);
            }
        }

        @Override
        public void onMessage(String channel, String message) {
            // This runs on the subscriber thread. Iteration works on a copy-on-write snapshot, so
            // an item removed meanwhile may still hear this message.
            for (SubscribeItem item : items.getOrDefault(channel, Collections.<SubscribeItem>emptySet())) {
                item.onMessage(message);
            }
        }

        synchronized void close() {
            // Unsubscribing every channel makes the blocking subscribe in the thread return, which
            // ends the thread and closes its connection.
            if (pubSub != null && pubSub.isSubscribed()) {
                pubSub.unsubscribe();
            }
        }
    }
}
