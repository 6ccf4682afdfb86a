/*
 * A server for raw cluster messages, identified by an ID string that FineClusterReceiverRepo uses
 * as its key.
 */
package com.fr.cluster.engine.transport.context;

import com.fr.cluster.message.ClusterServer;

public interface ClusterMessageReceiver extends ClusterServer<ClusterMessage, ClusterMessage> {

    String getID();
}
