/*
 * Carries cluster messages over a JGroups channel and message dispatcher. Each outgoing message is
 * wrapped by the configured MessageWrapper together with its receiver, addressed through the
 * address converter, and sent. The blocking methods return the replies directly, while the
 * callback variants attach a listener to the returned future. Cast replies are turned into a map
 * keyed by ClusterNode, leaving out nodes whose address cannot be converted or that sent no value.
 * Members are read from the channel's current view on each call.
 */
package com.fr.cluster.engine.transport.context.impl;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.base.AddressConverter;
import com.fr.cluster.engine.base.SystemAddressConverter;
import com.fr.cluster.engine.transport.context.ClusterMessage;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiver;
import com.fr.cluster.engine.transport.context.ClusterMessageSender;
import com.fr.cluster.engine.transport.context.components.MessageWrapper;
import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.Channel;
import com.fr.third.jgroups.Message;
import com.fr.third.jgroups.blocks.MessageDispatcher;
import com.fr.third.jgroups.blocks.RequestOptions;
import com.fr.third.jgroups.util.FutureListener;
import com.fr.third.jgroups.util.Rsp;
import com.fr.third.jgroups.util.RspList;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class FineClusterMessageSender implements ClusterMessageSender {

    private final MessageDispatcher jDispatcher;
    private final MessageWrapper wrapper;
    private final Channel jChannel;
    /**
     * Not final so setAddressConverter can replace it after construction; init installs
     * SystemAddressConverter as the default.
     */
    private AddressConverter addressConverter;

    public FineClusterMessageSender(Channel jChannel, MessageDispatcher jDispatcher, MessageWrapper<?> wrapper) {
        assert jChannel != null;
        assert wrapper != null;
        assert jDispatcher != null;

        this.jDispatcher = jDispatcher;
        this.wrapper = wrapper;
        this.jChannel = jChannel;

        init();
    }

    private void init() {
        this.addressConverter = new SystemAddressConverter();
    }

    @Override
    public ClusterMessage send(ClusterNode node, ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options) throws Exception {
        Message jmessage = wrapMsg(node, receiver, message);

        // The remote handler is assumed to reply with a ClusterMessage.
        return jDispatcher.sendMessage(jmessage, options);
    }

    @Override
    public Map<ClusterNode, ClusterMessage> cast(ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options) throws Exception {
        // No target node; the message is cast to the members of the current view.
        Message jMessage = wrapMsg(null, receiver, message);

        // The view is read here and again inside wrapMsg, so it is read twice for each cast.
        return wrapResMap(jDispatcher.castMessage(getMembers(), jMessage, options));
    }

    @Override
    public void send(ClusterNode node, ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options, final Callback callback) throws Exception {
        final Message jmessage = wrapMsg(node, receiver, message);

        // Returns without waiting; the listener runs once the future completes.
        jDispatcher.<ClusterMessage>sendMessageWithFuture(jmessage, options).setListener(new FutureListener<ClusterMessage>() {
            @Override
            public void futureDone(Future<ClusterMessage> future) {
                // Errors from future.get or from the callback are logged. When get throws, the
                // callback is told of the failure with no message, as a cast leaves out a node
                // that gave no answer.
                ClusterMessage message = null;
                try {
                    message = future.get();
                } catch (Throwable e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
                try {
                    callback.done(message);
                } catch (Throwable e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
            }
        });
    }

    @Override
    public void cast(ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options, final CastCallback castCallback) throws Exception {
        Message jMessage = wrapMsg(null, receiver, message);

        // Every failure, in future.get, wrapResMap or the callback, is only logged, so
        // castCallback is not called when the future itself fails.
        jDispatcher.<ClusterMessage>castMessageWithFuture(getMembers(), jMessage, options).setListener(new FutureListener<RspList<ClusterMessage>>() {
            @Override
            public void futureDone(Future<RspList<ClusterMessage>> future) {
                try {
                    castCallback.done(wrapResMap(future.get()));
                } catch (Throwable e) {
                    FineLoggerFactory.getLogger().error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Example: three members reply, one address does not convert and one reply is null, so the map
     * holds one entry. A not-ready marker is logged but still kept, so callers receive it as that
     * node's reply.
     */
    private Map<ClusterNode, ClusterMessage> wrapResMap(RspList<ClusterMessage> rspList) {
        Map<ClusterNode, ClusterMessage> resMap = new HashMap<ClusterNode, ClusterMessage>();
        for (Map.Entry<Address, Rsp<ClusterMessage>> entry : rspList.entrySet()) {
            ClusterNode node = addressConverter.transform(entry.getKey());
            ClusterMessage clusterMessage = entry.getValue().getValue();

            if (node == null) {
                FineLoggerFactory.getLogger().error("Invalid cluster node id " + entry.getKey().toString());
            } else if (clusterMessage == null) {
                FineLoggerFactory.getLogger().error("Failed to get a response from node " + node.getID());
            } else {
                if(ClusterMessage.nodeNotReady().equals(clusterMessage)){
                    FineLoggerFactory.getLogger().info("node " + node.getName() + " not ready.");
                }
                resMap.put(node, clusterMessage);
            }
        }

        return resMap;
    }

    /**
     * node is null for casts; the member list goes to the converter along with it.
     */
    private Message wrapMsg(ClusterNode node, ClusterMessageReceiver receiver, ClusterMessage message) {
        Serializable payload = wrapper.wrapMessage(receiver, message);

        Address address = addressConverter.transformAddress(node, getMembers());
        return new Message(address, payload);
    }

    private List<Address> getMembers() {
        // Taken from the view at the moment of the call; members that join afterwards are not
        // included.
        List<Address> members = jChannel.getView().getMembers();

        FineLoggerFactory.getLogger().debug("channel {} , members {}",
                jChannel.getClusterName(), members);

        return members;
    }

    /**
     * Affects later sends and the mapping of later replies into result maps.
     */
    public void setAddressConverter(AddressConverter addressConverter) {
        this.addressConverter = addressConverter;
    }
}
