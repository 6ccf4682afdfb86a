package com.fr.cluster.rpc.proxy;

import com.fr.cluster.rpc.base.ClusterInvoker;
import com.fr.rpc.Invocation;

/**
 * How a call of a proxy runs on this node and the others; the returned value is the proxy's.
 */
public interface RPCInvokeStrategy {

    Object invoke(ClusterInvoker invoker, Object target, Invocation invocation, RemoteResultHandler handler) throws Throwable;
}
