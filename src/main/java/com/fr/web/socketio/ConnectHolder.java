package com.fr.web.socketio;

import com.fr.stable.StringUtils;
import com.fr.third.socketio.listener.ConnectListener;

/**
 * Holds the namespace and listener of one connect listener of the socket server.
 */
public class ConnectHolder implements NamespaceHolder {

    private final String namespace;
    private final ConnectListener connectListener;

    /**
     * An empty namespace means the server's default namespace.
     */
    public ConnectHolder(String namespace, ConnectListener connectListener) {
        this.namespace = namespace == null ? StringUtils.EMPTY : namespace;
        this.connectListener = connectListener;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public ConnectListener getConnectListener() {
        return connectListener;
    }
}
