package com.fr.transaction;

/**
 * Gives the transaction manager the configuration DAOs join.
 */
public class TransactionManagerFactory {

    private static final TransactionManager MANAGER = new ConfigTransactionManager();

    public static TransactionManager getTransactionManager() {
        return MANAGER;
    }
}
