package com.fr.rpc;

import com.fr.cluster.engine.core.jchannel.MachineMarker;

/**
 * Runs the calls of other nodes on the target bean, and skips a call this node cast itself,
 * which has already run here.
 */
public class CastDiscardOwnInvokerHandler extends DefaultInvokerHandler {

    public CastDiscardOwnInvokerHandler(Object target) {
        super(target);
    }

    /**
     * Marks the call as cast by the node.
     */
    public static void decorate(Invocation invocation, String nodeId) {
        invocation.setSource(nodeId);
    }

    @Override
    public Object handle(Invocation invocation) throws Throwable {
        if (MachineMarker.currentID().equals(invocation.getSource())) {
            return null;
        }
        return super.handle(invocation);
    }
}
