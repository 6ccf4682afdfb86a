/*
 * Converts between a raw message addressed to a receiver and the serializable form sent over the
 * channel; unwrapMessage recovers the bytes that wrapMessage packed.
 */
package com.fr.cluster.engine.transport.context.components;

import com.fr.cluster.engine.transport.context.ClusterMessage;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiver;

import java.io.Serializable;

public interface MessageWrapper<T extends Serializable> {

    T wrapMessage(ClusterMessageReceiver receiver, ClusterMessage message);

    ClusterMessage unwrapMessage(T message);
}
