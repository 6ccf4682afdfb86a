/*
 * Serves XmlEntity configuration rows through a ConfigAccessor typed to XmlEntity, delegating
 * every DAO operation to it without change.
 */
package com.fr.config.dao.remote;

import com.fr.config.dao.XmlEntityDao;
import com.fr.config.entity.Base;
import com.fr.config.entity.XmlEntity;
import com.fr.transaction.TransactionManager;
import com.fr.transaction.TransactionManagerFactory;

import java.util.List;

/**
 * XmlEntity Info
 */
public class RemoteXmlEntityDao extends DataHolder<XmlEntity> implements XmlEntityDao {
    public RemoteXmlEntityDao() {
        // The overridden getType gives the accessor its entity class, used when fetching a
        // namespace and in the result that collect builds.
        data = new ConfigAccessor<XmlEntity>() {
            @Override
            public Class<? extends Base> getType() {
                return XmlEntity.class;
            }
        };
        // When the transaction manager is an OperatorObserver, the accessor is added so that
        // commit collects its edits and rollback recovers it.
        TransactionManager manager = TransactionManagerFactory.getTransactionManager();
        if(manager instanceof OperatorObserver) {
            ((OperatorObserver)manager).addObserver(data);
        }
    }

    @Override
    public boolean saveOrUpdate(XmlEntity entity) {
        return data.saveOrUpdate(entity);
    }

    @Override
    public XmlEntity select(String id) {
        return data.select(id);
    }

    @Override
    public List<XmlEntity> find(String prefix) {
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
