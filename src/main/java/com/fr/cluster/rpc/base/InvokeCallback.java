package com.fr.cluster.rpc.base;

import com.fr.cluster.core.ClusterNode;
import com.fr.rpc.Invocation;
import com.fr.rpc.Result;

import java.util.Map;

/**
 * Takes the results of a call cast without waiting.
 */
public interface InvokeCallback {

    void done(Invocation invocation, Map<ClusterNode, Result> results);
}
