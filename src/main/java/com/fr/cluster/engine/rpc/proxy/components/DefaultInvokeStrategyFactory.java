/*
 * A singleton that maps the async and invokeLocalFirst flags to one of four invoke strategies.
 * Each strategy first tags the invocation with the current node's ID, then runs the local method
 * by reflection and invokeAll on the cluster, in the order that invokeLocalFirst sets. The sync
 * strategies pass the collected remote results to RemoteResultHandlerHelper.finish, while the
 * async ones give invokeAll an adaptor built from the handler. In every case the caller gets the
 * local method's return value.
 */
package com.fr.cluster.engine.rpc.proxy.components;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.rpc.base.ClusterInvoker;
import com.fr.cluster.rpc.proxy.RPCInvokeStrategy;
import com.fr.cluster.rpc.proxy.RemoteResultHandler;
import com.fr.cluster.rpc.proxy.RemoteResultHandlerHelper;
import com.fr.rpc.CastDiscardOwnInvokerHandler;
import com.fr.rpc.Invocation;

public class DefaultInvokeStrategyFactory {

    private static final DefaultInvokeStrategyFactory INSTANCE = new DefaultInvokeStrategyFactory();

    private DefaultInvokeStrategyFactory() {}

    public static DefaultInvokeStrategyFactory getInstance() {
        return INSTANCE;
    }


    /**
     * Example: async=true and invokeLocalFirst=false fall through to the second branch and give
     * AsyncInvokeLocalLater.
     */
    public RPCInvokeStrategy build(boolean async, boolean invokeLocalFirst) {
        if (async && invokeLocalFirst) {
            return new AsyncInvokeLocalFirst();
        } else if (async) {
            return new AsyncInvokeLocalLater();
        } else if (invokeLocalFirst) {
            return new SyncInvokeLocalFirst();
        } else {
            return new SyncInvokeLocalLater();
        }
    }



    /**
     * 同步本地优先
     *
     */
    private class SyncInvokeLocalFirst implements RPCInvokeStrategy {
        @Override
        public Object invoke(ClusterInvoker invoker, Object target,
                             Invocation invocation,
                             RemoteResultHandler handler) throws Throwable {

            //for 丢弃本节点请求
            CastDiscardOwnInvokerHandler.decorate(invocation, ClusterBridge.getView().getCurrent().getID());

            // The local call runs first; if it throws, invokeAll is never reached and the failure
            // propagates as the InvocationTargetException that Method.invoke produces.
            Object result = invocation.getMethod().invoke(target, invocation.getParams());
            // The remote results are handled before the local result is returned, so the caller
            // waits for the whole cluster round trip.
            RemoteResultHandlerHelper.finish(handler, invocation, invoker.invokeAll(invocation));
            return result;
        }
    }


    /**
     * 异步本地优先
     *
     */
    private class AsyncInvokeLocalFirst implements RPCInvokeStrategy {
        @Override
        public Object invoke(ClusterInvoker invoker, Object target,
                             Invocation invocation, RemoteResultHandler handler) throws Throwable {

            //for 丢弃本节点请求
            CastDiscardOwnInvokerHandler.decorate(invocation, ClusterBridge.getView().getCurrent().getID());

            Object result = invocation.getMethod().invoke(target, invocation.getParams());
            // Remote results go to the adaptor as they arrive, so this returns the local result
            // without waiting for them.
            invoker.invokeAll(invocation, RemoteResultHandlerHelper.newAdaptor(handler));
            return result;
        }
    }


    /**
     * 同步本地延后
     *
     */
    private class SyncInvokeLocalLater implements RPCInvokeStrategy {
        @Override
        public Object invoke(ClusterInvoker invoker, Object target,
                             Invocation invocation, RemoteResultHandler handler) throws Throwable {

            //for 丢弃本节点请求
            CastDiscardOwnInvokerHandler.decorate(invocation, ClusterBridge.getView().getCurrent().getID());

            // Remote nodes run the call and their results are handled before the local method
            // runs, so a local failure surfaces only after the cluster has already applied the
            // call.
            RemoteResultHandlerHelper.finish(handler, invocation, invoker.invokeAll(invocation));
            return invocation.getMethod().invoke(target, invocation.getParams());
        }
    }


    /**
     * 异步本地延后
     *
     */
    private class AsyncInvokeLocalLater implements RPCInvokeStrategy {
        @Override
        public Object invoke(ClusterInvoker invoker, Object target,
                             Invocation invocation, RemoteResultHandler handler) throws Throwable {

            //for 丢弃本节点请求
            CastDiscardOwnInvokerHandler.decorate(invocation, ClusterBridge.getView().getCurrent().getID());

            // The remote call is started with a callback adaptor, and then the local call decides
            // the return value or the thrown exception.
            invoker.invokeAll(invocation, RemoteResultHandlerHelper.newAdaptor(handler));
            return invocation.getMethod().invoke(target, invocation.getParams());
        }
    }
}
