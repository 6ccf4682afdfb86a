/*
 * Handles remote call outcomes by ignoring successes and logging each failure as a framed block of
 * error lines. The block names the sending node and the failing node, shows the invocation, and
 * includes the exception.
 */
package com.fr.cluster.engine.rpc.proxy.components;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.rpc.proxy.AbstractRemoteResultHandler;
import com.fr.log.FineLoggerFactory;
import com.fr.rpc.Invocation;

/**
 *
 * 默认的远程调用结果处理器，只在调用出错时打印日志
 *
 */
public class DefaultRemoteResultHandler extends AbstractRemoteResultHandler {

    @Override
    public void onSuccess(ClusterNode node, Invocation invocation, Object result) {
    }

    @Override
    public void onError(ClusterNode node, Invocation invocation, Throwable error) {
        FineLoggerFactory.getLogger().error("------------------------------------------------------------");
        // The current node from the cluster view is reported as the sender and the node passed in
        // as the one that failed.
        FineLoggerFactory.getLogger().error("RPC Error from " + ClusterBridge.getView().getCurrent().getName()
                + " to " + node.getName() + ".");
        FineLoggerFactory.getLogger().error("Invocation : " + invocation.toString());
        FineLoggerFactory.getLogger().error("Error :");
        // The throwable is passed to the logger as well as its message, so its stack trace is
        // logged too.
        FineLoggerFactory.getLogger().error(error.getMessage(), error);
        FineLoggerFactory.getLogger().error("------------------------------------------------------------");
    }
}
