package com.fr.transaction;

import com.fr.config.dao.remote.OperatorObserver;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The DAOs' table caches are shared by all threads, so one transaction runs at a time: begin
 * takes a lock that the outermost commit or rollback releases. Commit sends the edited tables
 * of every DAO to the store; rollback drops them so they are read again.
 */
public class ConfigTransactionManager extends OperatorObserver implements TransactionManager {

    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void begin() {
        lock.lock();
    }

    /**
     * A failed commit keeps the lock; the rollback that follows releases it.
     */
    @Override
    public void commit() {
        if (lock.getHoldCount() == 1) {
            fireCommit();
        }
        lock.unlock();
    }

    /**
     * A rollback inside a nested transaction drops the edits of the outer one too.
     */
    @Override
    public void rollback() {
        try {
            fireRollback();
        } finally {
            lock.unlock();
        }
    }
}
