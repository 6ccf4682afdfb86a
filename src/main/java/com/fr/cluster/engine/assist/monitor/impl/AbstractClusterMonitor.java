package com.fr.cluster.engine.assist.monitor.impl;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.assist.monitor.message.MessageHandlerChain;

import java.util.List;

/**
 * A check of the cluster that reports what it finds as platform messages.
 */
public abstract class AbstractClusterMonitor {

    private final MessageHandlerChain chain;

    public AbstractClusterMonitor(MessageHandlerChain chain) {
        this.chain = chain;
    }

    public abstract void monitorSelf();

    public abstract void monitor(ClusterNode node);

    public abstract void monitorAll();

    /**
     * Puts a message of the template, filled with the params, into the message pool.
     */
    protected void inform(String templateId, List<String> params) {
        chain.doHandle(templateId, params);
    }
}
