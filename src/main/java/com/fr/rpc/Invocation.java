package com.fr.rpc;

import java.lang.reflect.Method;

/**
 * A method call to run on another node.
 */
public class Invocation {

    private final Method method;
    private final Object[] params;

    public Invocation(Method method, Object[] params) {
        this.method = method;
        this.params = params;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }
}
