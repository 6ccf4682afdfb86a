/*
 * Connects the transport's request handling to the context's receivers. For each incoming message,
 * the payload is taken as the context's message type, the dispatcher picks a receiver from the
 * repo and unwraps the payload, and the sender's address is converted to a node. When no receiver
 * matches, the not-ready answer is returned in place of a result.
 */
package com.fr.cluster.engine.transport.context.impl.adaptor;

import com.fr.cluster.engine.base.AddressConverter;
import com.fr.cluster.engine.base.SystemAddressConverter;
import com.fr.cluster.engine.transport.context.ClusterMessage;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiver;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiverRepo;
import com.fr.cluster.engine.transport.context.components.ClusterMessageDispatcher;
import com.fr.third.jgroups.Message;
import com.fr.third.jgroups.blocks.RequestHandler;

import java.io.Serializable;

/**
 * The receiving side of a context: unwraps each request, hands it to the receiver saved under its
 * name with the sending node, and answers not-ready when this node has no such receiver.
 */
public class RequestHandlerAdaptor<T extends Serializable> implements RequestHandler {

    private final ClusterMessageDispatcher<T> dispatcher;
    private final ClusterMessageReceiverRepo repo;
    /**
     * Turns the transport's source address into the node passed to the receiver. It can be
     * replaced through setAddressConverter.
     */
    private AddressConverter addressConverter = new SystemAddressConverter();

    public RequestHandlerAdaptor(ClusterMessageDispatcher<T> dispatcher, ClusterMessageReceiverRepo repo) {
        this.dispatcher = dispatcher;
        this.repo = repo;
    }

    public void setAddressConverter(AddressConverter addressConverter) {
        this.addressConverter = addressConverter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object handle(Message msg) throws Exception {
        T message = (T) msg.getObject();
        ClusterMessageReceiver receiver = dispatcher.chooseReceiver(message, repo);
        if (receiver == null) {
            // Not-ready is returned, not thrown, so the sender still gets an answer from a node
            // that has no receiver for the message.
            return ClusterMessage.nodeNotReady();
        }
        return receiver.handle(addressConverter.transform(msg.getSrc()), dispatcher.unwrapMessage(message));
    }
}
