/*
 * Wraps the raw bytes carried between nodes. A null payload becomes an empty array, and equality
 * compares the bytes, which is how a reply is recognised as the shared not-ready marker.
 */
package com.fr.cluster.engine.transport.context;

import java.io.Serializable;
import java.util.Arrays;

public class ClusterMessage implements Serializable {

    /**
     * One shared marker instance; FineClusterMessageSender detects it by content through equals,
     * not by identity.
     */
    private static final ClusterMessage NOT_READY = wrap("cluster not ready".getBytes());

    private final byte[] data;

    public static ClusterMessage wrap(byte[] data) {
        return new ClusterMessage(data);
    }

    private ClusterMessage(byte[] data) {
        // Storing a zero-length array here means getData does not return null for a message built
        // through wrap.
        if (data == null) {
            data = new byte[0];
        }
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public static ClusterMessage nodeNotReady() {
        return NOT_READY;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof ClusterMessage && Arrays.equals(data, ((ClusterMessage)obj).getData());
    }
}
