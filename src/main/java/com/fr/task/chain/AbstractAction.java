package com.fr.task.chain;

/**
 * One way of getting a result in an action chain.
 */
public abstract class AbstractAction<T> {

    protected abstract T doRun() throws ActionException;

    /**
     * Whether the result is good enough to end the chain with.
     */
    protected abstract boolean validate(T result);
}
