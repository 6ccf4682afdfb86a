/*
 * Handles every call on the proxy. It wraps the method and arguments in an Invocation and asks the
 * filter whether the call should go to the cluster. Accepted calls run through the invoke strategy
 * while the cluster lock is held. Rejected calls run only on the local target.
 */
package com.fr.cluster.engine.rpc.proxy;

import com.fr.cluster.lock.ClusterLock;
import com.fr.cluster.rpc.base.ClusterInvoker;
import com.fr.cluster.rpc.proxy.RPCInvokeStrategy;
import com.fr.cluster.rpc.proxy.RemoteResultHandler;
import com.fr.rpc.Invocation;
import com.fr.stable.Filter;
import com.fr.stable.Filters;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class RPCProxyHandler implements InvocationHandler {

    private final Object target;
    private final ClusterInvoker invoker;
    private final Filter<Invocation> invokeFilter;
    private final RPCInvokeStrategy strategy;
    private final RemoteResultHandler resultHandler;
    private final ClusterLock lock;

    /**
     * All six components must be non-null; RPCProxyBuilder supplies defaults for every one the
     * caller did not set.
     */
    RPCProxyHandler(Object target, ClusterInvoker invoker,
                           RPCInvokeStrategy strategy,
                           RemoteResultHandler resultHandler,
                           Filter<Invocation> invokeFilter,
                           ClusterLock lock) {
        assert target != null;
        assert invoker != null;
        assert strategy != null;
        assert invokeFilter != null;
        assert resultHandler != null;
        assert lock != null;

        this.invokeFilter = invokeFilter;
        this.strategy = strategy;
        this.resultHandler = resultHandler;
        this.target = target;
        this.invoker = invoker;
        this.lock = lock;
    }



    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Invocation invocation = Invocation.create(method, args);

        //如果在过滤范围内的call,则进行remote rpc invoke
        if (Filters.accept(invokeFilter, invocation)) {
            // The lock is held for the whole strategy call, including remote invocation in the
            // sync strategies, and the finally block releases it even when the strategy throws.
            lock.lock();
            try {
                return strategy.invoke(invoker, target, invocation, resultHandler);
            } finally {
                lock.unlock();
            }
        } else {
            // Filtered-out calls never reach other nodes. The target's own exception is thrown,
            // not the InvocationTargetException that Method.invoke wraps it in.
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }
}
