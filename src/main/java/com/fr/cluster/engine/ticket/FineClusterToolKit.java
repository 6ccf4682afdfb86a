/*
 * Hands out the cluster's three factories from one shared instance. The connection factory is
 * built lazily on first request by asking ClusterTransportManager for a CHANNEL context builder
 * with default settings. The invoker and RPC proxy factories are fetched from their own singletons
 * on every call.
 */
package com.fr.cluster.engine.ticket;

import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.rpc.base.ClusterInvokerManager;
import com.fr.cluster.engine.rpc.proxy.FineRPCProxyFactory;
import com.fr.cluster.engine.transport.ClusterTransportManager;
import com.fr.cluster.entry.ClusterToolKit;
import com.fr.cluster.message.ClusterConnectionFactory;
import com.fr.cluster.rpc.base.ClusterInvokerFactory;
import com.fr.cluster.rpc.proxy.RPCProxyFactory;

public class FineClusterToolKit implements ClusterToolKit {
    private static final FineClusterToolKit INSTANCE = new FineClusterToolKit();

    private ClusterConnectionFactory connectionFactory;

    private FineClusterToolKit() {
    }

    public static FineClusterToolKit getInstance() {
        return INSTANCE;
    }

    @Override
    public ClusterConnectionFactory getConnectionFactory() {
        // Built once and then reused, because the manager refuses a second builder for the CHANNEL
        // type once a context is stored under its name.
        if (connectionFactory == null) {
            connectionFactory = ClusterTransportManager.getInstance()
                                                       .newContextBuilder(ProtocolStackType.CHANNEL)
                                                       .build();
        }
        return connectionFactory;
    }

    @Override
    public ClusterInvokerFactory getInvokerFactory() {
        return ClusterInvokerManager.getInstance();
    }

    @Override
    public RPCProxyFactory getRPCProxyFactory() {
        return FineRPCProxyFactory.getInstance();
    }
}
