package com.fr.cluster.entry;

import com.fr.cluster.message.ClusterConnectionFactory;
import com.fr.cluster.rpc.base.ClusterInvokerFactory;
import com.fr.cluster.rpc.proxy.RPCProxyFactory;

/**
 * The cluster's tools handed to a ticket once this node has joined.
 */
public interface ClusterToolKit {

    ClusterConnectionFactory getConnectionFactory();

    ClusterInvokerFactory getInvokerFactory();

    RPCProxyFactory getRPCProxyFactory();
}
