package com.fr.config.server;

import com.fr.config.dao.DataFetcher;
import com.fr.config.entity.Base;
import com.fr.stable.db.DBContext;
import com.fr.third.org.hibernate.Session;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads configuration rows from the local database.
 */
public class ServerDataFetcher implements DataFetcher {

    @Override
    public <T> List<T> getConfig(Class<? extends Base> type, String namespace) {
        Session session = DBContext.getSessionFactory().openSession();
        try {
            return (List<T>) rowsOf(session, type, namespace);
        } finally {
            session.close();
        }
    }

    /**
     * The rows whose id starts with "namespace."; LIKE treats '_' as a wildcard, so the prefix is
     * checked again.
     */
    static List<? extends Base> rowsOf(Session session, Class<? extends Base> type, String namespace) {
        List<? extends Base> rows = session.createQuery("from " + type.getName() + " where id like :prefix", type)
                .setParameter("prefix", namespace + ".%")
                .list();
        List<Base> result = new ArrayList<Base>();
        for (Base row : rows) {
            if (row.getId().startsWith(namespace + ".")) {
                result.add(row);
            }
        }
        return result;
    }
}
