package com.fr.cluster.engine.core.lock;

import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.cluster.lock.ClusterLockFactoryProvider;

/**
 * Locks held through the locking protocol of the connected CORE channel.
 */
public class JGroupLockFactoryProvider implements ClusterLockFactoryProvider {

    @Override
    public ClusterLockFactory createFactory() {
        return new FineClusterLockFactory(JChannelFactory.getChannel(ProtocolStackType.CORE));
    }
}
