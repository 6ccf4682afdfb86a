package com.fr.web.socketio;

/**
 * Something registered on a namespace of the socket server; empty means the default namespace.
 */
public interface NamespaceHolder {

    String getNamespace();
}
