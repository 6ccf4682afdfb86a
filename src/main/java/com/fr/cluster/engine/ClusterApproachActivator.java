package com.fr.cluster.engine;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.engine.assist.monitor.impl.time.ClusterTimeMeasureTicket;
import com.fr.cluster.engine.base.ClusterCommand;
import com.fr.cluster.engine.event.ClusterEventTrigger;
import com.fr.cluster.engine.ticket.FineClusterTicketSeller;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.entry.ClusterTicketKey;
import com.fr.event.EventDispatcher;
import com.fr.module.Activator;

/**
 * Leads this node into the cluster once the cluster modules and the modules before it have
 * started: reserves the cluster's own tickets and those the modules put under
 * {@link ClusterTicketKey#KEY}, then fires APPROACH. On stop it fires LEAVE and returns the
 * tickets. Alone, it does nothing.
 */
public class ClusterApproachActivator extends Activator {

    private boolean approached;

    @Override
    public void start() {
        if (!ClusterBridge.isClusterMode()) {
            return;
        }
        FineClusterTicketSeller seller = FineClusterTicketSeller.getInstance();
        seller.reserve(ClusterEventTrigger.getTicket());
        seller.reserve(ClusterTimeMeasureTicket.getInstance());
        for (ClusterTicket ticket : findMutable(ClusterTicketKey.KEY)) {
            seller.reserve(ticket);
        }
        EventDispatcher.fire(ClusterCommand.APPROACH);
        approached = true;
    }

    @Override
    public void stop() {
        if (!approached) {
            return;
        }
        EventDispatcher.fire(ClusterCommand.LEAVE);
        synchronized (FineClusterTicketSeller.getInstance()) {
            FineClusterTicketSeller.getInstance().get().clear();
        }
        approached = false;
    }
}
