/*
 * Holds the outcome of one call as either a value or an error. Each factory leaves the other field
 * null, so isError tells which getter carries the answer.
 */
package com.fr.rpc;

/**
 * What a call returned on a node, or what it threw there.
 */
public class Result {

    private final Object value;
    private final Throwable error;

    private Result(Object value, Throwable error) {
        this.value = value;
        this.error = error;
    }

    public static Result value(Object value) {
        return new Result(value, null);
    }

    public static Result error(Throwable error) {
        return new Result(null, error);
    }

    public Object getValue() {
        return value;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * A null error counts as a plain result, even when it came from error(null).
     */
    public boolean isError() {
        return error != null;
    }
}
