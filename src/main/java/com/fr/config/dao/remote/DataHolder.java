/*
 * Base class for the remote DAOs; it owns one ConfigAccessor, which subclasses create and register
 * with the transaction manager.
 */
package com.fr.config.dao.remote;

import com.fr.config.entity.Base;
import com.fr.store.CleanCapable;
import com.fr.transaction.TransactionManager;
import com.fr.transaction.TransactionManagerFactory;

/**
 * data holder for remote configuration.
 */
public class DataHolder<T extends Base> implements CleanCapable {
    protected ConfigAccessor<T> data;

    @Override
    public void clean() {
        // Detaches the accessor from an OperatorObserver manager before cleaning it, so later
        // commits no longer collect from it.
        if (data != null) {
            TransactionManager manager = TransactionManagerFactory.getTransactionManager();
            if (manager instanceof OperatorObserver) {
                ((OperatorObserver) manager).removeObserver(data);
            }
            data.clean();
        }
    }

}
