package com.fr.rpc;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * A method call to run on another node, with the id of the node that cast it when that node is
 * to skip it.
 */
public class Invocation {

    private final Method method;
    private final Object[] params;
    private String source;

    public Invocation(Method method, Object[] params) {
        this.method = method;
        this.params = params;
    }

    public static Invocation create(Method method, Object[] params) {
        return new Invocation(method, params);
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return method.getDeclaringClass().getName() + "." + method.getName() + Arrays.toString(params);
    }
}
