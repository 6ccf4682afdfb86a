/*
 * Gives out RPC proxy builders for a bean. Each builder is wired to the shared invoker manager, so
 * proxy calls go out as invocations over that manager's context. The factory itself holds no
 * state.
 */
package com.fr.cluster.engine.rpc.proxy;

import com.fr.cluster.engine.rpc.base.ClusterInvokerManager;
import com.fr.cluster.rpc.proxy.RPCProxyFactory;

/**
 * Makes RPC proxies whose calls travel through the invoker manager's context.
 */
public class FineRPCProxyFactory implements RPCProxyFactory {

    private static final FineRPCProxyFactory INSTANCE = new FineRPCProxyFactory();

    public static FineRPCProxyFactory getInstance() {
        return INSTANCE;
    }

    private FineRPCProxyFactory() {
    }

    @Override
    public <T> Builder<T> newBuilder(T bean) {
        // Makes a new builder on each call; nothing is kept per bean.
        return new RPCProxyBuilder<T>(bean, ClusterInvokerManager.getInstance());
    }
}
