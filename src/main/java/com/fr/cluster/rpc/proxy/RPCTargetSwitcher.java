package com.fr.cluster.rpc.proxy;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.rpc.base.ClusterInvoker;
import com.fr.rpc.Invocation;
import com.fr.rpc.Result;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs each call on the one node set as target by the calling thread: here when it is this node,
 * else on that node, whose result or error becomes the call's.
 */
public class RPCTargetSwitcher implements RPCInvokeStrategy {

    private final ThreadLocal<String> target = new ThreadLocal<String>();

    public void setTarget(String nodeId) {
        target.set(nodeId);
    }

    @Override
    public Object invoke(ClusterInvoker invoker, Object bean, Invocation invocation, RemoteResultHandler handler) throws Throwable {
        String nodeId = target.get();
        ClusterNode node = nodeId == null ? null : ClusterBridge.getView().getNodeById(nodeId);
        if (node == null || nodeId.equals(ClusterBridge.getView().getCurrent().getID())) {
            try {
                return invocation.getMethod().invoke(bean, invocation.getParams());
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        Result result = invoker.invoke(node, invocation);
        if (result.isError()) {
            handler.onError(node, invocation, result.getError());
            throw result.getError();
        }
        handler.onSuccess(node, invocation, result.getValue());
        return result.getValue();
    }
}
