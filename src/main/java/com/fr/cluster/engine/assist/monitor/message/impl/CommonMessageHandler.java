/*
 * Fills a message's display content and jump settings from its template; a single stateless
 * instance is shared by every chain.
 */
package com.fr.cluster.engine.assist.monitor.message.impl;

import com.fr.cluster.engine.assist.monitor.message.BaseMessageHandler;
import com.fr.locale.InterProviderFactory;
import com.fr.message.BaseMessage;
import com.fr.message.MessageJumpType;
import com.fr.message.MessageTemplate;

import java.util.List;

public class CommonMessageHandler implements BaseMessageHandler {
    private static volatile CommonMessageHandler handler = new CommonMessageHandler();

    public static CommonMessageHandler getInstance() {
        return handler;
    }

    @Override
    public void handle(MessageTemplate template, BaseMessage message, List<String> params) {
        //基础的三个属性
        handleContent(template.getLocaleKey(), message, params);
        handleJumpPath(template.getJumpType(), template.getJumpPath(), message, params);
    }

    //处理信息内容
    private void handleContent(String key, BaseMessage message, List<String> params) {
        // The params become positional arguments of the localized text, so their order must match
        // the placeholders of the template's locale key.
        String[] args = params.toArray(new String[0]);
        message.setContent(InterProviderFactory.getProvider().getLocText(key, args));
    }

    //处理跳转路径
    private void handleJumpPath(MessageJumpType type, String stringPath, BaseMessage message, List<String> params) {
        // The path and type come from the template alone; the params play no part here.
        message.setJumpPath(stringPath);
        message.setJumpType(type);
    }

}
