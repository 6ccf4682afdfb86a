/*
 * Collects the settings of one cluster invoker through chained setters, after which build() makes
 * the invoker; the settings cover sending calls, running received calls, and encoding both.
 */
package com.fr.cluster.rpc.base;

import com.fr.rpc.serialization.InvocationSerializer;
import com.fr.rpc.serialization.ResultSerializer;

/**
 * Sets up an invoker; each setter returns the builder.
 */
public interface ClusterInvokerBuilder {

    ClusterInvokerBuilder setTimeout(long timeout);

    ClusterInvokerBuilder setInvokerHandler(InvokerHandler handler);

    ClusterInvokerBuilder setRequestSerializer(InvocationSerializer serializer);

    ClusterInvokerBuilder setResponseSerializer(ResultSerializer serializer);

    ClusterInvoker build();
}
