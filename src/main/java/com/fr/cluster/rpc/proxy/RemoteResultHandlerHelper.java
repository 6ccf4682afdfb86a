/*
 * Turns a map of per-node results into result-handler calls, both for casts that wait (finish) and
 * for casts that do not (the callback from newAdaptor calls finish). Entries are told apart by
 * node ID, not by node object.
 */
package com.fr.cluster.rpc.proxy;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.rpc.base.InvokeCallback;
import com.fr.rpc.Invocation;
import com.fr.rpc.Result;

import java.util.Map;

/**
 * Hands the results of the other nodes to a result handler; this node's own answer is left out.
 */
public class RemoteResultHandlerHelper {

    public static void finish(RemoteResultHandler handler, Invocation invocation, Map<ClusterNode, Result> results) {
        // Read once per call. An entry is skipped when its node's ID equals this one: with results
        // from nodes A and B seen on A, the handler hears only about B.
        String self = ClusterBridge.getView().getCurrent().getID();
        for (Map.Entry<ClusterNode, Result> entry : results.entrySet()) {
            if (self.equals(entry.getKey().getID())) {
                continue;
            }
            Result result = entry.getValue();
            if (result.isError()) {
                handler.onError(entry.getKey(), invocation, result.getError());
            } else {
                handler.onSuccess(entry.getKey(), invocation, result.getValue());
            }
        }
    }

    public static InvokeCallback newAdaptor(final RemoteResultHandler handler) {
        return new InvokeCallback() {
            @Override
            public void done(Invocation invocation, Map<ClusterNode, Result> results) {
                finish(handler, invocation, results);
            }
        };
    }
}
