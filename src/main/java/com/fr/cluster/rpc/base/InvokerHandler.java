package com.fr.cluster.rpc.base;

import com.fr.rpc.Invocation;

/**
 * Runs on this node a call that another node sent.
 */
public interface InvokerHandler {

    Object handle(Invocation invocation) throws Throwable;
}
