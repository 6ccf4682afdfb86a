package com.fr.cluster.rpc.base;

import com.fr.cluster.core.ClusterNode;
import com.fr.rpc.Invocation;
import com.fr.rpc.Result;

import java.util.Map;

/**
 * Runs calls of one bean on the nodes of the cluster.
 */
public interface ClusterInvoker {

    /**
     * The result of each node that answered.
     */
    Map<ClusterNode, Result> invokeAll(Invocation invocation) throws Exception;

    void invokeAll(Invocation invocation, InvokeCallback callback) throws Exception;

    Result invoke(ClusterNode node, Invocation invocation) throws Exception;
}
