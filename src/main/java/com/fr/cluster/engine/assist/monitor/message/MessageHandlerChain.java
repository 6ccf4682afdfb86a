/*
 * Builds one message per doHandle call. An empty BaseMessage is filled in turn by each registered
 * handler, using the template matched by ID and the ordered parameters, and is then inserted into
 * the shared message pool. The chain starts with the common content handler followed by the phone
 * JSON handler, and add can append or insert more. Handlers later in the list see, and may
 * overwrite, what earlier ones set on the same message.
 */
package com.fr.cluster.engine.assist.monitor.message;

import com.fr.cluster.engine.assist.monitor.message.impl.CommonMessageHandler;
import com.fr.cluster.engine.assist.monitor.message.impl.PhoneMessageHandler;
import com.fr.message.BaseMessage;
import com.fr.message.BaseMessagePool;
import com.fr.message.BaseMessageTemplate;
import com.fr.message.MessageTemplate;
import com.fr.message.impl.BaseMessagePoolImpl;

import java.util.LinkedList;
import java.util.List;

/**
 * 信息处理链，用于构造消息
 */
public class MessageHandlerChain {
    private final BaseMessagePool pool = BaseMessagePoolImpl.getInstance();
    private List<BaseMessageHandler> handlers = new LinkedList<BaseMessageHandler>();

    public MessageHandlerChain() {
        handlers.add(CommonMessageHandler.getInstance());
        handlers.add(PhoneMessageHandler.getInstance());
    }

    /**
     * 添加一个处理器
     *
     * @param handler 处理的方法
     * @return 返回对象
     */
    public MessageHandlerChain add(BaseMessageHandler handler) {
        this.handlers.add(handler);
        return this;
    }

    /**
     * 在某个位置添加一个处理器
     *
     * @param index   位置
     * @param handler 处理的方法
     * @return 返回对象
     */
    public MessageHandlerChain add(int index, BaseMessageHandler handler) {
        // Follows List.add(int, E): an index beyond the current size throws
        // IndexOutOfBoundsException.
        this.handlers.add(index, handler);
        return this;
    }

    /**
     * 处理消息
     *
     * @param templateID 模板ID
     * @param params     参数
     */
    public void doHandle(String templateID, List<String> params) {
        BaseMessage message = BaseMessage.createEmptyBaseMessage();
        MessageTemplate template = BaseMessageTemplate.match(templateID);
        for (BaseMessageHandler handler : this.handlers) {
            handler.handle(template, message, params);
        }
        //放入消息池
        pool.insertMessage(message);
    }
}
