package com.fr.config.server;

import com.fr.config.ConfigContext;
import com.fr.config.Configuration;
import com.fr.config.RemoteConfigEvent;
import com.fr.config.dao.CommitHelper;
import com.fr.config.entity.Base;
import com.fr.event.EventDispatcher;
import com.fr.stable.db.DBContext;
import com.fr.transaction.CollectedResult;
import com.fr.third.org.hibernate.Session;
import com.fr.third.org.hibernate.Transaction;
import com.fr.third.socketio.SocketIONamespace;
import com.fr.third.socketio.SocketIOServer;
import com.fr.web.socketio.SocketIOServerFactory;
import com.fr.workspace.base.WorkspaceConstants;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes collected tables to the local database in one database transaction. Each result holds
 * every row of the tables it edited, so a stored row missing from it was deleted. After the
 * commit, {@link RemoteConfigEvent#EDIT} is fired for each table so that caches drop it, here and,
 * through the socket server's /workspace namespace, in the remote designers.
 */
public class ServerCommit implements CommitHelper {

    @Override
    public boolean commit(List<CollectedResult> results) {
        Set<String> tables = new LinkedHashSet<String>();
        Session session = DBContext.getSessionFactory().openSession();
        Transaction transaction = session.beginTransaction();
        try {
            for (CollectedResult<?> result : results) {
                Map<String, Base> rows = new HashMap<String, Base>();
                for (Object row : result.getRows()) {
                    rows.put(((Base) row).getId(), (Base) row);
                }
                for (Object configClass : result.getConfigClasses()) {
                    String table = ConfigContext.getConfigInstance((Class<? extends Configuration>) configClass).getNameSpace();
                    tables.add(table);
                    for (Base stored : ServerDataFetcher.rowsOf(session, result.getType(), table)) {
                        if (!rows.containsKey(stored.getId())) {
                            session.delete(stored);
                        }
                    }
                }
                for (Base row : rows.values()) {
                    session.merge(row);
                }
            }
            transaction.commit();
        } catch (RuntimeException e) {
            if (transaction.getStatus().canRollback()) {
                transaction.rollback();
            }
            throw e;
        } finally {
            session.close();
        }
        SocketIOServer socketIOServer = SocketIOServerFactory.getSocketIOServer();
        SocketIONamespace designers = socketIOServer == null ? null : socketIOServer.getNamespace(WorkspaceConstants.WS_NAMESPACE);
        for (String table : tables) {
            EventDispatcher.fire(RemoteConfigEvent.EDIT, table);
            if (designers != null) {
                designers.getBroadcastOperations().sendEvent(WorkspaceConstants.CONFIG_MODIFY, table);
            }
        }
        return true;
    }
}
