/*
 * Named channel that maps typed requests and responses onto the raw byte messages of the cluster
 * sender. Outgoing calls serialize the request and pass this channel as the receiver, so its name
 * travels with the message; they then deserialize each reply. Incoming messages take the reverse
 * path through handle, which delegates to the wrapped server and serializes its answer. Bytes
 * written by writeRequest or writeResponse on one node are read by readRequest or readResponse on
 * another.
 */
package com.fr.cluster.engine.transport.context.impl;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.transport.context.ClusterChannel;
import com.fr.cluster.engine.transport.context.ClusterMessage;
import com.fr.cluster.engine.transport.context.ClusterMessageSender;
import com.fr.cluster.message.ClusterServer;
import com.fr.cluster.message.components.MessageCastHandler;
import com.fr.cluster.message.components.MessageResultHandler;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.blocks.RequestOptions;

import java.util.HashMap;
import java.util.Map;

class FineChannel<Request, Response> implements ClusterChannel<Request, Response> {

    /**
     * Also the ID under which this channel is saved in the repository and addressed from other
     * nodes.
     */
    private final String name;
    private final ClusterServer<Request, Response> receiver;
    private final ClusterMessageSender sender;
    private final MessageSerializer<Request, Response> serializer;
    private final RequestOptions options;

    FineChannel(ClusterServer<Request, Response> receiver, String name, ClusterMessageSender sender,
                MessageSerializer<Request, Response> serializer, RequestOptions options) {
        // These checks run only when assertions are enabled.
        assert receiver != null;
        assert sender != null;
        assert StringUtils.isNotBlank(name);
        assert serializer != null;
        assert options != null;

        this.receiver = receiver;
        this.name = name;
        this.sender = sender;
        this.serializer = serializer;
        this.options = options;
    }

    @Override
    public Response send(ClusterNode node, Request req) throws Exception {
        ClusterMessage reqData = ClusterMessage.wrap(serializer.writeRequest(req));

        // Passing this as the receiver lets DefaultMessageDispatcher route the message to the
        // remote channel saved under the same name.
        ClusterMessage rspData = sender.send(node, this, reqData, options);
        return serializer.readResponse(rspData.getData());
    }

    @Override
    public Map<ClusterNode, Response> cast(Request req) throws Exception {
        ClusterMessage reqData = ClusterMessage.wrap(serializer.writeRequest(req));

        // Each node's reply is deserialized separately; if any one fails, the exception propagates
        // and the other replies are lost.
        return wrapRspMap(sender.cast(this, reqData, options));
    }

    @Override
    public void send(ClusterNode node, Request req, final MessageResultHandler<Response> resultHandler) throws Exception {
        ClusterMessage reqData = ClusterMessage.wrap(serializer.writeRequest(req));

        // Deserialization runs in the sender's listener. An exception there is logged, not passed
        // to resultHandler. A send that failed reaches resultHandler as a null response.
        sender.send(node, this, reqData, options, new ClusterMessageSender.Callback() {
            @Override
            public void done(ClusterMessage message) throws Exception {
                Response response = message == null ? null : serializer.readResponse(message.getData());
                resultHandler.done(response);
            }
        });
    }

    @Override
    public void cast(Request req, final MessageCastHandler<Response> castHandler) throws Exception {
        ClusterMessage reqData = ClusterMessage.wrap(serializer.writeRequest(req));

        sender.cast(this, reqData, options, new ClusterMessageSender.CastCallback() {
            @Override
            public void done(Map<ClusterNode, ClusterMessage> map) throws Exception {
                // An exception thrown while deserializing here goes back to the sender's listener,
                // which logs it; castHandler is then not called.
                castHandler.done(wrapRspMap(map));
            }
        });
    }

    /**
     * Builds a new map and leaves the raw message map unchanged; an empty input gives an empty
     * result.
     */
    private Map<ClusterNode, Response> wrapRspMap(Map<ClusterNode, ClusterMessage> messageMap) throws Exception {
        Map<ClusterNode, Response> resMap = new HashMap<ClusterNode, Response>();
        for (Map.Entry<ClusterNode, ClusterMessage> entry : messageMap.entrySet()) {
            resMap.put(entry.getKey(), serializer.readResponse(entry.getValue().getData()));
        }

        return resMap;
    }

    @Override
    public ClusterMessage handle(ClusterNode from, ClusterMessage message) throws Exception {
        // Runs on the receiving node. The request bytes come from the sender's writeRequest, and
        // the server's typed answer is serialized for the return trip.
        Request req = serializer.readRequest(message.getData());

        Response res = receiver.handle(from, req);

        return wrapResponse(res);
    }

    private ClusterMessage wrapResponse(Response response) throws Exception {
        return ClusterMessage.wrap(serializer.writeResponse(response));
    }

    @Override
    public String getID() {
        return name;
    }
}
