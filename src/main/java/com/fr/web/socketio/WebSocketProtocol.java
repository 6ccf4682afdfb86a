package com.fr.web.socketio;

/**
 * Whether the web socket server talks plain or over SSL; stored by its protocol name.
 */
public enum WebSocketProtocol {

    PLAIN("ws"),

    SSL("wss");

    private final String protocol;

    WebSocketProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * The protocol of that name; an unknown name gives PLAIN.
     */
    public static WebSocketProtocol parse(String protocol) {
        for (WebSocketProtocol value : values()) {
            if (value.protocol.equals(protocol)) {
                return value;
            }
        }
        return PLAIN;
    }
}
