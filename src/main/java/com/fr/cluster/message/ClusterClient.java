package com.fr.cluster.message;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.message.components.MessageCastHandler;
import com.fr.cluster.message.components.MessageResultHandler;
import com.fr.third.jgroups.Message;

import java.util.Map;

/**
 * Sends requests to the connections of the same name on other nodes.
 */
public interface ClusterClient<Request, Response> {

    /**
     * The node's answer.
     */
    Response send(ClusterNode node, Request request) throws Exception;

    /**
     * The answer of each node that gave one.
     */
    Map<ClusterNode, Response> cast(Request request) throws Exception;

    void send(ClusterNode node, Request request, MessageResultHandler<Response> handler) throws Exception;

    void cast(Request request, MessageCastHandler<Response> handler) throws Exception;

    /**
     * How messages travel; each value is that of the transport's flag.
     */
    enum MessageTag {
        OOB(Message.Flag.OOB.value()),
        DONT_BUNDLE(Message.Flag.DONT_BUNDLE.value()),
        NO_FC(Message.Flag.NO_FC.value()),
        NO_RELIABILITY(Message.Flag.NO_RELIABILITY.value()),
        NO_TOTAL_ORDER(Message.Flag.NO_TOTAL_ORDER.value()),
        NO_RELAY(Message.Flag.NO_RELAY.value()),
        RSVP(Message.Flag.RSVP.value());

        private final short value;

        MessageTag(short value) {
            this.value = value;
        }

        public short value() {
            return value;
        }
    }
}
