/*
 * Fluent configuration for a cluster context. Each setter returns the builder so calls can be
 * chained, and build produces the finished context. The options cover dropping the node's own
 * messages, forcing synchronisation, the message dispatcher and the JGroups membership and message
 * listeners.
 */
package com.fr.cluster.engine.transport.context;

import com.fr.cluster.engine.transport.context.components.ClusterMessageDispatcher;
import com.fr.third.jgroups.MembershipListener;
import com.fr.third.jgroups.MessageListener;

public interface ClusterContextBuilder {

    ClusterContextBuilder setDiscardOwnMessage(boolean discardOwnMessage);

    ClusterContextBuilder setForceSyncAll(boolean forceSyncAll);

    ClusterContextBuilder setMessageDispatcher(ClusterMessageDispatcher<?> messageDispatcher);

    ClusterContextBuilder setMembershipListener(MembershipListener membershipListener);

    ClusterContextBuilder setMessageListener(MessageListener messageListener);

    ClusterContext build();
}
