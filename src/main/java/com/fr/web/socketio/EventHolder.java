/*
 * Fluent builder that records one socket event's namespace, event name, payload class and
 * listener. Callers chain the setters on an instance from build(), and WebSocketActivator reads
 * the getters to register the listener on the server. The namespace starts empty, which the
 * activator treats as the server's root listeners.
 */
package com.fr.web.socketio;

import com.fr.stable.StringUtils;
import com.fr.third.socketio.listener.DataListener;

/**
 * Holds the namespace, event name, data type and listener of one socket event.
 */
public class EventHolder<T> implements NamespaceHolder {

    public static <V> EventHolder<V> build() {
        return new EventHolder<>();
    }

    /**
     * Always puts the event in the system namespace before setting name, type and listener.
     */
    public static <V> EventHolder<V> build(String event, Class<V> type, DataListener<V> listener) {
        return new EventHolder<V>().system().eventName(event).dataType(type).dataListener(listener);
    }

    /**
     * Empty until system() or namespace() is called; only those two methods change it.
     */
    private String namespace = "";
    private String eventName;
    private Class<T> dataType;
    private DataListener<T> dataListener;

    /**
     * Private, so instances come only from the static build methods.
     */
    private EventHolder() {
    }

    public EventHolder<T> system() {
        this.namespace = WebSocketConstants.SYSTEM_NAMESPACE;

        return this;
    }

    /**
     * Rejects null, empty, or values without a leading slash, so the namespace is either the empty
     * default or a path starting with "/".
     */
    public EventHolder<T> namespace(String namespace) {
        if (StringUtils.isEmpty(namespace)) {
            throw new IllegalArgumentException("namespace cannot be null or empty.");
        }

        if (!namespace.startsWith("/")) {
            throw new IllegalArgumentException("namespace must be start with \"/\".");
        }

        this.namespace = namespace;

        return this;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public String getEventName() {
        return eventName;
    }

    public EventHolder<T> eventName(String eventName) {
        this.eventName = eventName;

        return this;
    }

    public Class<T> getDataType() {
        return dataType;
    }

    public EventHolder<T> dataType(Class<T> dataType) {
        this.dataType = dataType;

        return this;
    }

    public DataListener<T> getDataListener() {
        return dataListener;
    }

    public EventHolder<T> dataListener(DataListener<T> dataListener) {
        this.dataListener = dataListener;

        return this;
    }
}
