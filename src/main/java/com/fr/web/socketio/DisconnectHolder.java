package com.fr.web.socketio;

import com.fr.stable.StringUtils;
import com.fr.third.socketio.listener.DisconnectListener;

/**
 * Holds the namespace and listener of one disconnect listener of the socket server.
 */
public class DisconnectHolder implements NamespaceHolder {

    private final String namespace;
    private final DisconnectListener disconnectListener;

    /**
     * An empty namespace means the server's default namespace.
     */
    public DisconnectHolder(String namespace, DisconnectListener disconnectListener) {
        this.namespace = namespace == null ? StringUtils.EMPTY : namespace;
        this.disconnectListener = disconnectListener;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public DisconnectListener getDisconnectListener() {
        return disconnectListener;
    }
}
