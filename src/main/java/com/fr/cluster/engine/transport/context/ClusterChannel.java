/*
 * Gives one object both roles: it sends typed requests to the cluster and handles raw messages
 * that arrive for its ID.
 */
package com.fr.cluster.engine.transport.context;

import com.fr.cluster.message.ClusterClient;

public interface ClusterChannel<Request, Response> extends ClusterClient<Request, Response>, ClusterMessageReceiver {
}
