package com.fr.config;

import com.fr.config.holder.CheckedKey;
import com.fr.event.BaseEvent;
import com.fr.event.Event;
import com.fr.stable.collections.combination.Pair;

import java.util.Map;

/**
 * 提供事件通知方式实现远程同步
 */
public class TransactionEvent {

    /*RPC消息发送事件*/
    public final static Event<Class<? extends Configuration>> RPC_NOTIFY = new BaseEvent<Class<? extends Configuration>>();

    /*配置管理器刷新 Send SYN*/
    public final static Event<Pair<Class<? extends Configuration>, Map<CheckedKey, Object>>> CHANGES = new BaseEvent();

    /*所有变更处理完毕 Send FIN*/
    public final static Event BEFORE_DONE = new BaseEvent();

    /*所有变更处理完毕 Send ACK FIN*/
    public final static Event<Class<? extends Configuration>> AFTER_DONE = new BaseEvent();

}
