package com.fr.cluster.rpc.proxy;

import com.fr.cluster.core.ClusterNode;
import com.fr.rpc.Invocation;

/**
 * Takes the outcome of a call on each other node.
 */
public interface RemoteResultHandler {

    void onSuccess(ClusterNode node, Invocation invocation, Object result);

    void onError(ClusterNode node, Invocation invocation, Throwable error);
}
