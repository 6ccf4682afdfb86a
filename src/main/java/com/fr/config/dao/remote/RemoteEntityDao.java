/*
 * Serves Entity configuration rows through a ConfigAccessor typed to Entity, with each DAO method
 * passing straight through to it.
 */
package com.fr.config.dao.remote;

import com.fr.config.dao.EntityDao;
import com.fr.config.entity.Base;
import com.fr.config.entity.Entity;
import com.fr.transaction.TransactionManager;
import com.fr.transaction.TransactionManagerFactory;

import java.util.List;

/**
 * Entity Info
 */
public class RemoteEntityDao extends DataHolder<Entity> implements EntityDao {
    public RemoteEntityDao() {
        // Overriding getType ties the accessor to Entity, both for the namespace fetches and for
        // the type reported by collect.
        data = new ConfigAccessor<Entity>() {
            @Override
            public Class<? extends Base> getType() {
                return Entity.class;
            }
        };
        // Registration happens only with an OperatorObserver manager, which then collects this
        // accessor's edits on commit and recovers it afterwards.
        TransactionManager manager = TransactionManagerFactory.getTransactionManager();
        if(manager instanceof OperatorObserver) {
            ((OperatorObserver)manager).addObserver(data);
        }
    }

    @Override
    public boolean saveOrUpdate(Entity entity) {
        return data.saveOrUpdate(entity);
    }

    @Override
    public Entity select(String id) {
        return data.select(id);
    }

    @Override
    public List<Entity> find(String prefix) {
        return data.find(prefix);
    }

    @Override
    public boolean delete(String id) {
        return data.delete(id);
    }

    @Override
    public boolean deletePrefix(String prefix) {
        return data.deletePrefix(prefix);
    }
}
