/*
 * Default wrapper and router. Each outgoing message carries the receiver's ID next to its bytes,
 * and on arrival that ID is looked up in the repository to find the handler on the receiving node.
 * One shared instance is exposed through getInstance, and the private constructor stops others
 * from being made.
 */
package com.fr.cluster.engine.transport.context.impl;

import com.fr.cluster.engine.transport.context.ClusterMessage;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiver;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiverRepo;
import com.fr.cluster.engine.transport.context.components.ClusterMessageDispatcher;
import com.fr.stable.StringUtils;

import java.io.Serializable;

public class DefaultMessageDispatcher implements ClusterMessageDispatcher<DefaultMessageDispatcher.DistributableMessage> {

    private static final ClusterMessageDispatcher instance = new DefaultMessageDispatcher();

    private DefaultMessageDispatcher() {}

    public static ClusterMessageDispatcher getInstance() {
        return instance;
    }

    @Override
    public DistributableMessage wrapMessage(ClusterMessageReceiver receiver, ClusterMessage data) {
        // The receiver's ID travels with the bytes so the remote side can find its receiver with
        // the same ID.
        return new DistributableMessage(receiver.getID(), data.getData());
    }

    @Override
    public ClusterMessage unwrapMessage(DistributableMessage message) {
        return ClusterMessage.wrap(message.getPayload());
    }

    @Override
    public ClusterMessageReceiver chooseReceiver(DistributableMessage message, ClusterMessageReceiverRepo repo) {
        // With FineClusterReceiverRepo, an ID that was never saved gives null here.
        return repo.get(message.getClient());
    }

    /**
     * Serializable envelope sent across the channel: client holds the receiver ID and payload
     * holds the raw message bytes.
     */
    static class DistributableMessage implements Serializable {

        private final String client;
        private final byte[] payload;

        DistributableMessage(String client, byte[] payload) {
            // Checked only when the JVM runs with assertions enabled.
            assert StringUtils.isNotBlank(client);
            this.client = client;
            this.payload = payload;
        }

        String getClient() {
            return client;
        }

        byte[] getPayload() {
            return payload;
        }
    }
}
