package com.fr.cluster.entry;

/**
 * A ticket that needs nothing; subclasses take what they need.
 */
public abstract class ClusterTicketAdaptor implements ClusterTicket {

    @Override
    public void beforeJoin() {
    }

    @Override
    public void approach(ClusterToolKit kit) {
    }
}
