package com.fr.io.context.manager;

import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterTicketAdaptor;

/**
 * The resource module's cluster ticket. The module's manager serves this node only, so the
 * ticket takes nothing from the cluster.
 */
public class ResourceModuleManagerTicket extends ClusterTicketAdaptor {

    private static final ClusterTicket INSTANCE = new ResourceModuleManagerTicket();

    public static ClusterTicket getInstance() {
        return INSTANCE;
    }
}
