package com.fr.cluster.rpc.proxy;

import com.fr.cluster.lock.ClusterLock;
import com.fr.cluster.rpc.base.InvokerHandler;
import com.fr.rpc.Invocation;
import com.fr.serialization.CommonSerializer;
import com.fr.stable.Filter;

/**
 * Makes proxies of a bean whose calls also run on the other nodes.
 */
public interface RPCProxyFactory {

    <T> Builder<T> newBuilder(T bean);

    interface Builder<T> {

        /**
         * Serializers for the params and results that Java serialization cannot write.
         */
        Builder<T> addSerializers(CommonSerializer<?>... serializers);

        Builder<T> setResultHandler(RemoteResultHandler resultHandler);

        /**
         * Only the calls the filter accepts go to the other nodes.
         */
        Builder<T> setInvokeFilter(Filter<Invocation> invokeFilter);

        Builder<T> setClusterLock(ClusterLock lock);

        Builder<T> setTimeout(long timeout);

        Builder<T> setAsync(boolean async);

        Builder<T> setInvokeLocalFirst(boolean invokeLocalFirst);

        Builder<T> setInvokerHandler(InvokerHandler invokerHandler);

        Builder<T> setCustomInvokeStrategy(RPCInvokeStrategy customStrategy);

        T build();
    }
}
