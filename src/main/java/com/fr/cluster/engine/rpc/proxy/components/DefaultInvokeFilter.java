package com.fr.cluster.engine.rpc.proxy.components;

import com.fr.rpc.Invocation;
import com.fr.stable.Filter;

/**
 * Sends every call to the other nodes except those of Object's methods, such as toString.
 */
public class DefaultInvokeFilter implements Filter<Invocation> {

    @Override
    public boolean accept(Invocation invocation) {
        return invocation.getMethod().getDeclaringClass() != Object.class;
    }
}
