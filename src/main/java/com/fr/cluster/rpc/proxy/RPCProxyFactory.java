package com.fr.cluster.rpc.proxy;

import com.fr.cluster.lock.ClusterLock;
import com.fr.rpc.Invocation;
import com.fr.stable.Filter;

/**
 * Makes proxies of a bean whose calls also run on the other nodes.
 */
public interface RPCProxyFactory {

    <T> Builder<T> newBuilder(T bean);

    interface Builder<T> {

        /**
         * Only the calls the filter accepts go to the other nodes.
         */
        Builder<T> setInvokeFilter(Filter<Invocation> invokeFilter);

        Builder<T> setClusterLock(ClusterLock lock);

        Builder<T> setAsync(boolean async);

        Builder<T> setInvokeLocalFirst(boolean invokeLocalFirst);

        T build();
    }
}
