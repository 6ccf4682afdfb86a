/*
 * Keeps one process-wide list of cluster tickets: reserve appends each non-null ticket under the
 * instance lock, and get hands back that same list.
 */
package com.fr.cluster.engine.ticket;

import com.fr.cluster.entry.ClusterTicket;

import java.util.ArrayList;
import java.util.List;

public class FineClusterTicketSeller {
    private static final FineClusterTicketSeller INSTANCE = new FineClusterTicketSeller();

    private final List<ClusterTicket> tickets = new ArrayList<>();

    private FineClusterTicketSeller() {
    }

    public static FineClusterTicketSeller getInstance() {
        return INSTANCE;
    }

    public synchronized void reserve(ClusterTicket ticket) {
        if (ticket != null) {
            tickets.add(ticket);
        }
    }

    /**
     * Returns the live list, not a copy, so tickets reserved later also appear in it.
     */
    public synchronized List<ClusterTicket> get() {
        return tickets;
    }
}
