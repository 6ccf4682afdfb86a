package com.fr.cluster.entry;

import com.fr.cluster.core.ClusterNode;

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

    @Override
    public void catchUpWith(ClusterNode node) {
    }

    @Override
    public void afterJoin() {
    }

    @Override
    public void onLeft() {
    }
}
