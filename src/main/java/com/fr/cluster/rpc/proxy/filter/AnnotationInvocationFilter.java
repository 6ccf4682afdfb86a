package com.fr.cluster.rpc.proxy.filter;

import com.fr.rpc.Invocation;
import com.fr.stable.Filter;

/**
 * Accepts the calls of methods marked {@link BroadCast}.
 */
public class AnnotationInvocationFilter implements Filter<Invocation> {

    @Override
    public boolean accept(Invocation invocation) {
        return invocation.getMethod().isAnnotationPresent(BroadCast.class);
    }
}
