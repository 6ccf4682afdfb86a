package com.fr.rpc;

import com.fr.cluster.rpc.base.InvokerHandler;

import java.lang.reflect.InvocationTargetException;

/**
 * Runs each call on the target bean of this node; what the method throws is thrown on.
 */
public class DefaultInvokerHandler implements InvokerHandler {

    private final Object target;

    public DefaultInvokerHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object handle(Invocation invocation) throws Throwable {
        try {
            return invocation.getMethod().invoke(target, invocation.getParams());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
