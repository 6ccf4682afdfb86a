package com.fr.message.impl;

import com.fr.log.FineLoggerFactory;
import com.fr.message.BaseMessage;
import com.fr.message.BaseMessagePool;
import com.fr.stable.db.DBContext;
import com.fr.third.org.hibernate.Session;
import com.fr.third.org.hibernate.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages of the platform, kept in the program's database, which every node shares, and
 * written to the log. While the database is not running they are kept in memory.
 */
public class BaseMessagePoolImpl implements BaseMessagePool {

    private static final BaseMessagePoolImpl INSTANCE = new BaseMessagePoolImpl();

    private final List<BaseMessage> messages = new CopyOnWriteArrayList<BaseMessage>();

    public static BaseMessagePoolImpl getInstance() {
        return INSTANCE;
    }

    private BaseMessagePoolImpl() {
    }

    /**
     * The messages in the order they came.
     */
    public List<BaseMessage> getMessages() {
        if (DBContext.getSessionFactory() == null) {
            return new ArrayList<BaseMessage>(messages);
        }
        List<BaseMessage> result = new ArrayList<BaseMessage>();
        try (Session session = DBContext.getSessionFactory().openSession()) {
            for (BaseMessageEntity entity : session.createQuery("from BaseMessageEntity order by createTime", BaseMessageEntity.class).list()) {
                result.add(entity.toMessage());
            }
        }
        return result;
    }

    @Override
    public void insertMessage(BaseMessage message) {
        FineLoggerFactory.getLogger().warn("Message: {}", message);
        if (DBContext.getSessionFactory() == null) {
            messages.add(message);
            return;
        }
        try (Session session = DBContext.getSessionFactory().openSession()) {
            Transaction transaction = session.beginTransaction();
            session.save(new BaseMessageEntity(message));
            transaction.commit();
        }
    }
}
