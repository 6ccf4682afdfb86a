/*
 * Pairs a request serializer with a response serializer and converts typed values to and from
 * bytes through SerializerHelper. A null serializer is replaced with the shared summary adaptor at
 * construction, so both fields are set once the constructor returns.
 */
package com.fr.cluster.engine.transport.context.impl;

import com.fr.serialization.Serializer;
import com.fr.serialization.SerializerHelper;
import com.fr.serialization.SerializerSummaryAdaptor;

class MessageSerializer<Request, Response> {
    private final Serializer<Request> requestSerializer;
    private final Serializer<Response> responseSerializer;

    MessageSerializer(Serializer<Request> requestSerializer, Serializer<Response> responseSerializer) {
        this.requestSerializer = getSerializer(requestSerializer);
        this.responseSerializer = getSerializer(responseSerializer);
    }

    /**
     * The cast is unchecked, so nothing here verifies that the given serializer handles type T.
     */
    @SuppressWarnings("unchecked")
    private <T> Serializer<T> getSerializer(Serializer<?> serializer){
        if (serializer == null) {
            return SerializerSummaryAdaptor.get();
        }

        return (Serializer<T>) serializer;
    }

    /**
     * Requests and responses use separate serializers, so bytes must be read with the serializer
     * of the same kind that wrote them.
     */
    Request readRequest(byte[] bytes) throws Exception {
        return SerializerHelper.deserialize(bytes, this.requestSerializer);
    }

    byte[] writeRequest(Request request) throws Exception {
        return SerializerHelper.serialize(request, this.requestSerializer);
    }

    Response readResponse(byte[] bytes) throws Exception {
        return SerializerHelper.deserialize(bytes, this.responseSerializer);
    }

    byte[] writeResponse(Response response) throws Exception {
        return SerializerHelper.serialize(response, this.responseSerializer);
    }
}
