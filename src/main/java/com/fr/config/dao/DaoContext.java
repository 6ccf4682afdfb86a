package com.fr.config.dao;

import com.fr.config.dao.remote.RemoteClassHelperDao;
import com.fr.config.dao.remote.RemoteEntityDao;

/**
 * The DAOs the holders read and write through. They cache whole tables and take part in the
 * transactions of {@link com.fr.transaction.Configurations}; tables are fetched from the
 * workspace's DataFetcher, or from the local database.
 */
public class DaoContext {

    private static RemoteEntityDao entityDao;
    private static RemoteClassHelperDao classHelperDao;

    public static synchronized EntityDao getEntityDao() {
        if (entityDao == null) {
            entityDao = new RemoteEntityDao();
        }
        return entityDao;
    }

    public static synchronized ClassHelperDao getClassHelperDao() {
        if (classHelperDao == null) {
            classHelperDao = new RemoteClassHelperDao();
        }
        return classHelperDao;
    }

    /**
     * Drops the DAOs and their cached tables; the next use builds new ones.
     */
    public static synchronized void clean() {
        if (entityDao != null) {
            entityDao.clean();
            entityDao = null;
        }
        if (classHelperDao != null) {
            classHelperDao.clean();
            classHelperDao = null;
        }
    }
}
