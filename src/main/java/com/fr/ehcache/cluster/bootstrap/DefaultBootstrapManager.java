package com.fr.ehcache.cluster.bootstrap;

import com.fr.ehcache.cluster.peer.JGroupsCacheManagerPeerProvider.CacheMessage;
import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.Message;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.Element;

/**
 * Fills a cache that a node has just added from the same cache on another node: the oldest other
 * member sends each of its entries that can be sent.
 */
public class DefaultBootstrapManager {

    public void request(JChannel channel, Ehcache cache) {
        for (Address member : channel.getView().getMembers()) {
            if (!member.equals(channel.getAddress())) {
                send(channel, member, new CacheMessage(CacheMessage.BOOTSTRAP, cache.getName(), null, null));
                return;
            }
        }
    }

    public void answer(JChannel channel, Address requester, Ehcache cache) {
        for (Object key : cache.getKeys()) {
            Element element = cache.getQuiet(key);
            if (element != null && element.isSerializable()) {
                send(channel, requester, new CacheMessage(CacheMessage.PUT, cache.getName(), null, element));
            }
        }
    }

    private void send(JChannel channel, Address to, CacheMessage message) {
        try {
            channel.send(new Message(to, message));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }
}
