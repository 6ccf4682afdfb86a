package com.fr.cluster.engine.assist.monitor.message;

import com.fr.message.BaseMessage;
import com.fr.message.MessageTemplate;

import java.util.List;

/**
 * Fills part of a message from its template and params.
 */
public interface BaseMessageHandler {

    void handle(MessageTemplate template, BaseMessage message, List<String> params);
}
