package com.fr.transaction;

/**
 * Runs the configuration transactions. begin may be nested in one thread; only the outermost
 * commit or rollback ends the transaction.
 */
public interface TransactionManager {

    void begin();

    void commit();

    void rollback();
}
