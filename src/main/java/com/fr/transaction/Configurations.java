package com.fr.transaction;

import com.fr.config.Configuration;
import com.fr.config.holder.ResidentCacheEvent;
import com.fr.config.holder.ValidateConfigManger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Changes configurations in one transaction.
 */
public class Configurations {

    /**
     * Runs the worker in a transaction and commits it; then the listeners of its targets are
     * told. If the worker or the commit fails (a table changed elsewhere meanwhile, for one),
     * every edit is dropped and the error is thrown on.
     */
    public static void update(Worker worker) {
        TransactionManager manager = TransactionManagerFactory.getTransactionManager();
        manager.begin();
        try {
            worker.run();
            manager.commit();
        } catch (RuntimeException | Error e) {
            manager.rollback();
            throw e;
        }
        Class<? extends Configuration>[] targets = worker.targets();
        if (targets != null) {
            ValidateConfigManger.getInstance().validateConfig(
                    new HashSet<Class<? extends Configuration>>(Arrays.asList(targets)), new ArrayList<ResidentCacheEvent>());
        }
    }
}
