/*
 * Takes this node into the cluster and out of it by running every reserved ticket through its
 * callbacks in a fixed order, with state and lifecycle events fired between the steps. approach
 * runs beforeJoin and approach for each ticket, fires the Member state, calls catchUpWith, runs
 * afterJoin, and then fires AfterApproach with the view's current node. leave runs onLeft and
 * fires OutSide. Each pass takes a fresh copy of the ticket list, so a ticket registered between
 * passes is picked up by later passes.
 */
package com.fr.cluster.engine.member.controller;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.event.ClusterLifecycle;
import com.fr.cluster.core.event.ClusterStateChangeEvent;
import com.fr.cluster.engine.member.view.FineClusterView;
import com.fr.cluster.engine.ticket.FineClusterTicketSeller;
import com.fr.cluster.engine.ticket.FineClusterToolKit;
import com.fr.cluster.entry.ClusterTicket;
import com.fr.cluster.extension.ClusterExtensionLoader;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the reserved tickets through this node's way into the cluster: before join, approach with
 * the tool kit, member state, catch up with the master node, after join; and out of it.
 * A ticket that fails is logged and does not stop the others.
 */
public class FineClusterNodeController implements ClusterNodeController {

    private final FineClusterView view;

    public FineClusterNodeController(FineClusterView view) {
        this.view = view;
    }

    @Override
    public void approach() {
        // beforeJoin and approach run back to back for each ticket, so one ticket's approach can
        // come before another ticket's beforeJoin. Both calls share one try, so if beforeJoin
        // fails, that ticket's approach is skipped.
        for (ClusterTicket ticket : tickets()) {
            try {
                ticket.beforeJoin();
                ticket.approach(FineClusterToolKit.getInstance());
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
        // The Member state is fired before the tickets catch up and before afterJoin, so listeners
        // already see this node as a member while tickets sync with the master.
        EventDispatcher.fire(ClusterStateChangeEvent.StateChanged, ClusterNodeState.Member);
        catchUpWith();
        for (ClusterTicket ticket : tickets()) {
            try {
                ticket.afterJoin();
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
        EventDispatcher.fire(ClusterLifecycle.AfterApproach, view.getCurrent());
    }

    @Override
    public void leave() {
        for (ClusterTicket ticket : tickets()) {
            try {
                ticket.onLeft();
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
        EventDispatcher.fire(ClusterStateChangeEvent.StateChanged, ClusterNodeState.OutSide);
    }

    @Override
    public void catchUpWith() {
        // The master is the listed node with the earliest start time. When the view lists no node,
        // this is null and no ticket is told to catch up.
        ClusterNode master = ClusterExtensionLoader.getInstance().getMasterExtension().getMasterNode();
        if (master == null) {
            return;
        }
        for (ClusterTicket ticket : tickets()) {
            try {
                ticket.catchUpWith(master);
            } catch (Throwable e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    /**
     * The loops iterate this copy, taken while holding the seller's monitor, rather than the
     * seller's own collection.
     */
    private List<ClusterTicket> tickets() {
        synchronized (FineClusterTicketSeller.getInstance()) {
            return new ArrayList<ClusterTicket>(FineClusterTicketSeller.getInstance().get());
        }
    }
}
