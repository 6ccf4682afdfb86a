package com.fr.cluster.message;

import com.fr.serialization.Serializer;

/**
 * Makes connections: a client to the other nodes and, on this node, the server of the same name.
 */
public interface ClusterConnectionFactory {

    <Request, Response> ClusterClient<Request, Response> build(ClusterServer<Request, Response> server);

    <Request, Response> Builder<Request, Response> newBuilder(ClusterServer<Request, Response> server);

    interface Builder<Request, Response> {

        /**
         * Requests reach the connection of the same name on each node.
         */
        Builder<Request, Response> setName(String name);

        Builder<Request, Response> setRequestSerializer(Serializer<Request> serializer);

        Builder<Request, Response> setResponseSerializer(Serializer<Response> serializer);

        Builder<Request, Response> setTimeout(long timeoutInMilliseconds);

        Builder<Request, Response> setDefaultMessageTags(ClusterClient.MessageTag[] tags);

        ClusterClient<Request, Response> build();
    }
}
