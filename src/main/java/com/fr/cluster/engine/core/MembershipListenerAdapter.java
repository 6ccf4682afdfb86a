package com.fr.cluster.engine.core;

import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.MembershipListener;
import com.fr.third.jgroups.View;

/**
 * A membership listener that ignores everything; subclasses take what they need.
 */
public class MembershipListenerAdapter implements MembershipListener {

    @Override
    public void viewAccepted(View view) {
    }

    @Override
    public void suspect(Address address) {
    }

    @Override
    public void block() {
    }

    @Override
    public void unblock() {
    }
}
