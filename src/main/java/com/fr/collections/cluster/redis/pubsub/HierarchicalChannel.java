package com.fr.collections.cluster.redis.pubsub;

import com.fr.collections.cluster.client.RedisCollectionsClient;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Many named channels over one Redis channel: a message carries its channel's name as a prefix,
 * which is taken off before the listeners of that name hear it.
 */
public class HierarchicalChannel {

    private static final String SEPARATOR = "|";

    private final RedisCollectionsClient client;
    private final String publishName;
    private final Map<String, Set<HierarchicalChannelListener>> listeners = new ConcurrentHashMap<String, Set<HierarchicalChannelListener>>();
    private final SubscribeItem dispatcher = new SubscribeItem() {
        @Override
        public void onMessage(String message) {
            for (Map.Entry<String, Set<HierarchicalChannelListener>> entry : listeners.entrySet()) {
                String prefix = getMessagePrefix(entry.getKey());
                if (message.startsWith(prefix)) {
                    for (HierarchicalChannelListener listener : entry.getValue()) {
                        listener.onMessage(message.substring(prefix.length()));
                    }
                }
            }
        }
    };

    public HierarchicalChannel(RedisCollectionsClient client, String publishName) {
        this.client = client;
        this.publishName = publishName;
    }

    /**
     * The Redis channel the messages are published on.
     */
    public String getPublishName() {
        return publishName;
    }

    public String encodeMessage(String hierName, String message) {
        return getMessagePrefix(hierName) + message;
    }

    public String getMessagePrefix(String hierName) {
        return hierName + SEPARATOR;
    }

    /**
     * Returns once Redis has confirmed the subscription, so no later message is missed.
     */
    public void subscribe(String hierName, HierarchicalChannelListener listener) {
        listeners.computeIfAbsent(hierName, k -> new CopyOnWriteArraySet<HierarchicalChannelListener>()).add(listener);
        RedisPubSubCentre.getInstance().subscribe(client, publishName, dispatcher);
    }

    public void unsubscribe(String hierName, HierarchicalChannelListener listener) {
        Set<HierarchicalChannelListener> set = listeners.get(hierName);
        if (set != null) {
            set.remove(listener);
        }
    }
}
