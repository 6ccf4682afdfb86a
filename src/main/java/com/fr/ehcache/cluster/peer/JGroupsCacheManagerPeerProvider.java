package com.fr.ehcache.cluster.peer;

import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.ehcache.cluster.bootstrap.DefaultBootstrapManager;
import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.Message;
import com.fr.third.jgroups.ReceiverAdapter;
import com.fr.third.net.sf.ehcache.CacheException;
import com.fr.third.net.sf.ehcache.CacheManager;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.Element;
import com.fr.third.net.sf.ehcache.Status;
import com.fr.third.net.sf.ehcache.distribution.CacheManagerPeerProvider;
import com.fr.third.net.sf.ehcache.distribution.CacheReplicator;
import com.fr.third.net.sf.ehcache.event.CacheManagerEventListener;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the caches of a manager consistent across the nodes of a cluster over a JGroups channel
 * named after the protocol stack. Removing an entry on one node removes it on the others. Without
 * a bootstrap manager (the database caches), putting or changing an entry removes it on the others
 * too, which then read it again from its source. With one (the general caches), the nodes hold
 * copies: a put or change sends the entry itself when it can be serialized, and a cache added on a
 * node is filled from another node. Changes are sent on the channel, not through per-peer stubs,
 * so no remote cache peer is listed.
 */
public class JGroupsCacheManagerPeerProvider implements CacheManagerPeerProvider {

    private static final String SCHEME = "JGroups";

    private final CacheManager cacheManager;
    private final ProtocolStackType type;
    private final DefaultBootstrapManager bootstrapManager;
    private JChannel channel;

    public JGroupsCacheManagerPeerProvider(CacheManager cacheManager, ProtocolStackType type, DefaultBootstrapManager bootstrapManager) {
        this.cacheManager = cacheManager;
        this.type = type;
        this.bootstrapManager = bootstrapManager;
    }

    /**
     * Joins the stack's cluster over the program's channel for that stack, and watches every cache
     * of the manager, the ones there now and the ones added later.
     */
    @Override
    public void init() {
        try {
            channel = JChannelFactory.build(type);
            channel.setDiscardOwnMessages(true);
            channel.setReceiver(new ReceiverAdapter() {
                @Override
                public void receive(Message msg) {
                    apply((CacheMessage) msg.getObject(), msg);
                }
            });
            channel.connect(type.getName());
        } catch (Exception e) {
            throw new CacheException(e);
        }
        cacheManager.getCacheManagerEventListenerRegistry().registerListener(new CacheManagerEventListener() {
            @Override
            public void init() {
            }

            @Override
            public Status getStatus() {
                return Status.STATUS_ALIVE;
            }

            @Override
            public void dispose() {
            }

            @Override
            public void notifyCacheAdded(String cacheName) {
                watch(cacheManager.getEhcache(cacheName));
            }

            @Override
            public void notifyCacheRemoved(String cacheName) {
            }
        });
        for (String name : cacheManager.getCacheNames()) {
            watch(cacheManager.getEhcache(name));
        }
    }

    private void watch(Ehcache cache) {
        cache.getCacheEventNotificationService().registerListener(new Replicator());
        if (bootstrapManager != null) {
            bootstrapManager.request(channel, cache);
        }
    }

    private void apply(CacheMessage message, Message msg) {
        Ehcache cache = cacheManager.getEhcache(message.cacheName);
        if (cache == null) {
            return;
        }
        // the last argument keeps the change from being sent back
        switch (message.kind) {
            case CacheMessage.REMOVE:
                cache.remove(message.key, true);
                break;
            case CacheMessage.REMOVE_ALL:
                cache.removeAll(true);
                break;
            case CacheMessage.PUT:
                cache.put(message.element, true);
                break;
            case CacheMessage.BOOTSTRAP:
                if (bootstrapManager != null) {
                    bootstrapManager.answer(channel, msg.getSrc(), cache);
                }
                break;
            default:
        }
    }

    private void send(CacheMessage message) {
        try {
            channel.send(new Message(null, message));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    @Override
    public void registerPeer(String rmiUrl) {
        // members come and go through the channel's views
    }

    @Override
    public void unregisterPeer(String rmiUrl) {
    }

    @Override
    public List listRemoteCachePeers(Ehcache cache) throws CacheException {
        return Collections.emptyList();
    }

    @Override
    public void dispose() throws CacheException {
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    @Override
    public long getTimeForClusterToForm() {
        return 0;
    }

    @Override
    public String getScheme() {
        return SCHEME;
    }

    /**
     * What one node tells the others about a cache.
     */
    public static class CacheMessage implements Serializable {

        public static final int REMOVE = 0;
        public static final int REMOVE_ALL = 1;
        public static final int PUT = 2;
        public static final int BOOTSTRAP = 3;

        private final int kind;
        private final String cacheName;
        private final Serializable key;
        private final Element element;

        public CacheMessage(int kind, String cacheName, Serializable key, Element element) {
            this.kind = kind;
            this.cacheName = cacheName;
            this.key = key;
            this.element = element;
        }
    }

    /**
     * Sends local changes of a cache to the other nodes; the cache does not call it for changes
     * that came from them. Entries that expire or are evicted here are not sent.
     */
    private class Replicator implements CacheReplicator {

        private void put(Ehcache cache, Element element) {
            if (isReplicateUpdatesViaCopy() && element.isSerializable()) {
                send(new CacheMessage(CacheMessage.PUT, cache.getName(), null, element));
            } else {
                remove(cache, element);
            }
        }

        private void remove(Ehcache cache, Element element) {
            if (element.getObjectKey() instanceof Serializable) {
                send(new CacheMessage(CacheMessage.REMOVE, cache.getName(), (Serializable) element.getObjectKey(), null));
            }
        }

        @Override
        public void notifyElementRemoved(Ehcache cache, Element element) {
            remove(cache, element);
        }

        @Override
        public void notifyElementUpdated(Ehcache cache, Element element) {
            put(cache, element);
        }

        @Override
        public void notifyRemoveAll(Ehcache cache) {
            send(new CacheMessage(CacheMessage.REMOVE_ALL, cache.getName(), null, null));
        }

        /**
         * Another node may hold an older value under the key.
         */
        @Override
        public void notifyElementPut(Ehcache cache, Element element) {
            put(cache, element);
        }

        @Override
        public void notifyElementExpired(Ehcache cache, Element element) {
        }

        @Override
        public void notifyElementEvicted(Ehcache cache, Element element) {
        }

        @Override
        public boolean isReplicateUpdatesViaCopy() {
            return bootstrapManager != null;
        }

        @Override
        public boolean notAlive() {
            return channel == null;
        }

        @Override
        public boolean alive() {
            return channel != null;
        }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public void dispose() {
        }
    }
}
