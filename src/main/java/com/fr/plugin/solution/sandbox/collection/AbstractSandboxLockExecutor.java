package com.fr.plugin.solution.sandbox.collection;

/**
 * Work done while a sandbox collection holds one of its locks.
 */
public abstract class AbstractSandboxLockExecutor<T> {

    public abstract T execute();
}
