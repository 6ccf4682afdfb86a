package com.fr.plugin.solution.sandbox.collection;

import com.fr.plugin.context.PluginContext;
import com.fr.plugin.context.adaptor.RecoverableTaskAdaptor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base of the sandbox collections: it pairs each key written under a plug-in's influence with
 * that plug-in, so that the write is undone when the plug-in stops. The locks are re-entrant, and
 * the read lock may be taken while the write lock is held.
 */
public abstract class AbstractSandboxCollection<K> {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    protected final Lock readLock = lock.readLock();

    protected final Lock writeLock = lock.writeLock();

    private final Map<K, PluginContext> pairs = new HashMap<K, PluginContext>();

    protected <T> T safeLock(Lock lock, AbstractSandboxLockExecutor<T> executor) {
        lock.lock();
        try {
            return executor.execute();
        } finally {
            lock.unlock();
        }
    }

    protected void addWriteLockTask(final K key, final PluginContext context) {
        pairs.put(key, context);
        context.executeRecoverable(new RecoverableTaskAdaptor() {
            @Override
            public void undo() {
                safeLock(writeLock, new AbstractSandboxLockExecutor<Void>() {
                    @Override
                    public Void execute() {
                        if (pairs.get(key) == context) {
                            innerRemove(key);
                        }
                        return null;
                    }
                });
            }
        });
    }

    protected void removePair(K key) {
        pairs.remove(key);
    }

    protected void clearPairs() {
        pairs.clear();
    }

    protected abstract void innerRemove(Object key);
}
