package com.fr.data.core.db.dialect;

/**
 * What differs between the databases the program runs on.
 */
public interface Dialect {

    /**
     * The Quartz setting that names the driver delegate.
     */
    String quartzDelegateKey();

    /**
     * The Quartz driver delegate class for this database.
     */
    String quartzDelegateClass();
}
