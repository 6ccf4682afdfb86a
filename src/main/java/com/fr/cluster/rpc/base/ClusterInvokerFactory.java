package com.fr.cluster.rpc.base;

/**
 * Makes invokers; the invoker of a class reaches the invokers of that class on the other nodes.
 */
public interface ClusterInvokerFactory {

    ClusterInvokerBuilder createInvokerBuilder(Class<?> clazz);
}
