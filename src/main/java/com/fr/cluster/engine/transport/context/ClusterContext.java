/*
 * Lets callers build connections and also reach the one shared message sender and the receiver
 * registry behind them.
 */
package com.fr.cluster.engine.transport.context;

import com.fr.cluster.message.ClusterConnectionFactory;

public interface ClusterContext extends ClusterConnectionFactory {

    ClusterMessageSender getMessageSender();

    ClusterMessageReceiverRepo getReceiverRepo();
}
