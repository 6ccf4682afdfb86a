package com.fr.message.impl;

import com.fr.log.FineLoggerFactory;
import com.fr.message.BaseMessage;
import com.fr.message.BaseMessagePool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages of this node, kept in memory in the order they came and written to the log.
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
        return new ArrayList<BaseMessage>(messages);
    }

    @Override
    public void insertMessage(BaseMessage message) {
        messages.add(message);
        FineLoggerFactory.getLogger().warn("Message: {}", message);
    }
}
