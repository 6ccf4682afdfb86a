package com.fr.web.socketio;

import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterTicketAdaptor;

/**
 * The cluster tickets of the socket server, one for synchronous and one for asynchronous calls.
 * The server itself needs no tool of the cluster: in cluster mode its clients are shared through
 * the Redis store.
 */
public class WebSocketToolBox {

    private static final ClusterTicket CLUSTER_TICKET = new ClusterTicketAdaptor() {
    };

    private static final ClusterTicket ASYNC_CLUSTER_TICKET = new ClusterTicketAdaptor() {
    };

    public static ClusterTicket getClusterTicket() {
        return CLUSTER_TICKET;
    }

    public static ClusterTicket getAsycClusterTicket() {
        return ASYNC_CLUSTER_TICKET;
    }
}
