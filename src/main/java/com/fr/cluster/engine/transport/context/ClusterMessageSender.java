/*
 * Sends raw cluster messages either to one node or to every member. Each call either blocks for
 * the results or hands them to a callback later. The receiver argument says which remote receiver
 * should handle the message, and cast results are keyed by the node that answered.
 */
package com.fr.cluster.engine.transport.context;

import com.fr.cluster.core.ClusterNode;
import com.fr.third.jgroups.blocks.RequestOptions;

import java.util.Map;

public interface ClusterMessageSender {

    interface Callback {
        /**
         * 单点消息的回调
         *
         * @param message 结果消息
         */
        void done(ClusterMessage message) throws Exception;
    }

    interface CastCallback {
        /**
         * 广播消息的回调
         *
         * @param map 各节点的结果消息
         */
        void done(Map<ClusterNode, ClusterMessage> map) throws Exception;
    }

    ClusterMessage send(ClusterNode node, ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options) throws Exception;

    /**
     * One entry per node; FineClusterMessageSender leaves out nodes that gave no usable reply.
     */
    Map<ClusterNode, ClusterMessage> cast(ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options) throws Exception;

    /**
     * Returns without waiting; the reply arrives later through callback.
     */
    void send(ClusterNode node, ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options, Callback callback) throws Exception;

    void cast(ClusterMessageReceiver receiver, ClusterMessage message, RequestOptions options, CastCallback castCallback) throws Exception;
}
