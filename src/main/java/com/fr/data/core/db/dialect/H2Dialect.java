/*
 * Gives Quartz the setting key and the standard JDBC driver delegate class to use on H2.
 */
package com.fr.data.core.db.dialect;

/**
 * H2, the program's embedded database.
 */
public class H2Dialect implements Dialect {

    @Override
    public String quartzDelegateKey() {
        return "com.fr.third.v2.org.quartz.jobStore.driverDelegateClass";
    }

    @Override
    public String quartzDelegateClass() {
        return "com.fr.third.v2.org.quartz.impl.jdbcjobstore.StdJDBCDelegate";
    }
}
