/*
 * Adds routing to message wrapping: for an incoming wrapped message, it picks from the repository
 * the receiver that should handle it.
 */
package com.fr.cluster.engine.transport.context.components;

import com.fr.cluster.engine.transport.context.ClusterMessageReceiver;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiverRepo;

import java.io.Serializable;

public interface ClusterMessageDispatcher<T extends Serializable> extends MessageWrapper<T> {

    ClusterMessageReceiver chooseReceiver(T message, ClusterMessageReceiverRepo repo);
}
