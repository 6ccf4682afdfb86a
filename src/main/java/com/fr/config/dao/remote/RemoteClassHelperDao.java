/*
 * Serves ClassHelper configuration rows from a remote-backed cache, forwarding each DAO call
 * unchanged to a ConfigAccessor typed to ClassHelper.
 */
package com.fr.config.dao.remote;

import com.fr.config.dao.ClassHelperDao;
import com.fr.config.entity.Base;
import com.fr.config.entity.ClassHelper;
import com.fr.transaction.TransactionManager;
import com.fr.transaction.TransactionManagerFactory;

import java.util.List;

/**
 * ClassHelper dao backed by remote data
 */
public class RemoteClassHelperDao extends DataHolder<ClassHelper> implements ClassHelperDao {
    public RemoteClassHelperDao(){
        // The anonymous subclass supplies getType, which the accessor needs both to fetch rows and
        // to label its collected result.
        data = new ConfigAccessor<ClassHelper>(){
            @Override
            public Class<? extends Base> getType() {
                return ClassHelper.class;
            }
        };
        // The accessor joins commit and rollback only when the transaction manager is an
        // OperatorObserver; otherwise no observer collects or recovers its edits.
        TransactionManager manager = TransactionManagerFactory.getTransactionManager();
        if(manager instanceof OperatorObserver) {
            ((OperatorObserver)manager).addObserver(data);
        }
    }

    @Override
    public ClassHelper select(String id) {
        return data.select(id);
    }

    @Override
    public boolean saveOrUpdate(ClassHelper config) {
        return data.saveOrUpdate(config);
    }

    @Override
    public boolean deletePrefix(String prefix) {
        return data.deletePrefix(prefix);
    }

    @Override
    public boolean delete(String id) {
        return data.delete(id);
    }

    @Override
    public List<ClassHelper> find(String prefix) {
        return data.find(prefix);
    }
}
