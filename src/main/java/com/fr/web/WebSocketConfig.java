/*
 * Holds WebSocket settings as configuration holders: two port lists, a single request port, proxy
 * flag, host name, socket path, protocol, key and trust store settings, and a random-session
 * switch. A single instance is fetched lazily from ConfigContext. Each getter and setter reads or
 * writes one holder, converting port collections to arrays and the protocol between
 * WebSocketProtocol and its string form. getAvailablePorts merges the two port lists without
 * repeats, ordered by the proxy flag, and clone gives the copy its own holder objects.
 */
package com.fr.web;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ColConf;
import com.fr.web.socketio.WebSocketProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WebSocketConfig extends DefaultConfiguration {

    private static final int DEFAULT_PORT_2 = 39888;
    private static final int DEFAULT_PORT_1 = 38888;
    private static final int DEFAULT_REQUEST_PORT = 38889;

    /**
     * Cached instance; volatile so that a thread which sees it non-null also sees the fully built
     * object.
     */
    private static volatile WebSocketConfig config = null;

    /**
     * Defaults to 38888 then 39888, and getAvailablePorts keeps that order.
     */
    @Identifier("port")
    private ColConf<Collection<Integer>> port
            = Holders.collection(
                    newList(DEFAULT_PORT_1, DEFAULT_PORT_2),
                    Integer.class
            );
    /**
     * When true, getAvailablePorts puts requestPorts ahead of port.
     */
    @Identifier("usingProxy")
    private Conf<Boolean> usingProxy
            = Holders.simple(false);
    /**
     * A single port, 38889 by default, kept apart from requestPorts and not included in
     * getAvailablePorts.
     */
    @Identifier("requestPort")
    private Conf<Integer> requestPort
            = Holders.simple(DEFAULT_REQUEST_PORT);
    /**
     * Empty by default, so getAvailablePorts returns just the port list until request ports are
     * set.
     */
    @Identifier("requestPorts")
    private ColConf<Collection<Integer>> requestPorts
            = Holders.collection(
                    newList(),
                    Integer.class
            );
    @Identifier("hostName")
    private Conf<String> hostName
            = Holders.simple("0.0.0.0");
    @Identifier("socketContext")
    private Conf<String> socketContext
            = Holders.simple("/socket.io");
    /**
     * Stored as the protocol's string form, WebSocketProtocol.PLAIN's by default, and parsed back
     * by getProtocol.
     */
    @Identifier("protocol")
    private Conf<String> protocol
            = Holders.simple(WebSocketProtocol.PLAIN.getProtocol());

    /**
     * Store paths and passwords default to empty strings, and both store formats default to JKS.
     */
    @Identifier("keyStore")
    private Conf<String> keyStore = Holders.simple("");
    @Identifier("keyStorePassword")
    private Conf<String> keyStorePassword = Holders.simple("");
    @Identifier("keyStoreFormat")
    private Conf<String> keyStoreFormat = Holders.simple("JKS");
    @Identifier("trustStore")
    private Conf<String> trustStore = Holders.simple("");
    @Identifier("trustStorePassword")
    private Conf<String> trustStorePassword = Holders.simple("");
    @Identifier("trustStoreFormat")
    private Conf<String> trustStoreFormat = Holders.simple("JKS");

    /**
     * 使用随机session
     */
    @Identifier("randomSession")
    private Conf<Boolean> randomSession = Holders.simple(false);

    /**
     * The first call fetches the instance from ConfigContext and stores it; later calls return the
     * stored object.
     */
    public static WebSocketConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(WebSocketConfig.class);
        }
        return config;
    }

    /**
     * Returns a new mutable ArrayList of the arguments; with no arguments it gives an empty list,
     * as requestPorts uses.
     */
    private <T> List<T> newList(T... elements) {
        List<T> list = new ArrayList<T>();
        Collections.addAll(list, elements);
        return list;
    }

    /**
     * Copies the stored collection into a new array, so changing the returned array does not alter
     * the setting.
     */
    public Integer[] getPort() {
        return port.get().toArray(new Integer[0]);
    }

    /**
     * Arrays.asList gives a fixed-size list view of the varargs; calling with no arguments stores
     * an empty list.
     */
    public void setPort(Integer... port) {
        this.port.set(Arrays.asList(port));
    }

    public boolean isUsingProxy() {
        return usingProxy.get();
    }

    public void setUsingProxy(boolean usingProxy) {
        this.usingProxy.set(usingProxy);
    }

    public int getRequestPort() {
        return requestPort.get();
    }

    public void setRequestPort(int requestPort) {
        this.requestPort.set(requestPort);
    }

    public Integer[] getRequestPorts() {
        return requestPorts.get().toArray(new Integer[0]);
    }

    public void setRequestPorts(Integer... requestPorts) {
        this.requestPorts.set(Arrays.asList(requestPorts));
    }

    public String getHostName() {
        return hostName.get();
    }

    public void setHostName(String hostName) {
        this.hostName.set(hostName);
    }

    public String getSocketContext() {
        return socketContext.get();
    }

    public void setSocketContext(String socketContext) {
        this.socketContext.set(socketContext);
    }

    /**
     * Parses the stored string on each call, so the result follows whatever setProtocol last
     * stored.
     */
    public WebSocketProtocol getProtocol() {
        return WebSocketProtocol.parse(protocol.get());
    }

    public void setProtocol(WebSocketProtocol protocol) {
        this.protocol.set(protocol.getProtocol());
    }

    public String getKeyStore() {
        return keyStore.get();
    }

    public void setKeyStore(String keyStore) {
        this.keyStore.set(keyStore);
    }

    public String getKeyStorePassword() {
        return keyStorePassword.get();
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword.set(keyStorePassword);
    }

    public String getKeyStoreFormat() {
        return keyStoreFormat.get();
    }

    public void setKeyStoreFormat(String keyStoreFormat) {
        this.keyStoreFormat.set(keyStoreFormat);
    }

    public String getTrustStore() {
        return trustStore.get();
    }

    public void setTrustStore(String trustStore) {
        this.trustStore.set(trustStore);
    }

    public String getTrustStorePassword() {
        return trustStorePassword.get();
    }

    public void setTrustStorePassword(String trustStorePassword) {
        this.trustStorePassword.set(trustStorePassword);
    }

    public String getTrustStoreFormat() {
        return trustStoreFormat.get();
    }

    public void setTrustStoreFormat(String trustStoreFormat) {
        this.trustStoreFormat.set(trustStoreFormat);
    }

    public boolean isRandomSession() {
        return randomSession.get();
    }

    public void setRandomSession(boolean randomSession) {
        this.randomSession.set(randomSession);
    }

    /**
     * A LinkedHashSet drops repeats and keeps first-seen order. Example: port [38888, 39888] and
     * requestPorts [39888, 40000] give [38888, 39888, 40000] without a proxy and [39888, 40000,
     * 38888] with one.
     */
    public Integer[] getAvailablePorts() {
        Set<Integer> targetPorts = new LinkedHashSet<Integer>();
        if (isUsingProxy()) {
            Collections.addAll(targetPorts, getRequestPorts());
            Collections.addAll(targetPorts, getPort());
        } else {
            Collections.addAll(targetPorts, getPort());
            Collections.addAll(targetPorts, getRequestPorts());
        }
        return targetPorts.toArray(new Integer[] {});
    }

    /**
     * super.clone copies field references, so each holder is replaced by its own clone; without
     * this the copy would share this instance's holders, and a set on one would change both. Any
     * new holder field needs a line here too.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        WebSocketConfig webSocketConfig = (WebSocketConfig) super.clone();
        webSocketConfig.port = (ColConf<Collection<Integer>>) this.port.clone();
        webSocketConfig.usingProxy = (Conf<Boolean>) this.usingProxy.clone();
        webSocketConfig.requestPort = (Conf<Integer>) this.requestPort.clone();
        webSocketConfig.requestPorts = (ColConf<Collection<Integer>>) this.requestPorts.clone();
        webSocketConfig.hostName = (Conf<String>) this.hostName.clone();
        webSocketConfig.socketContext = (Conf<String>) this.socketContext.clone();
        webSocketConfig.protocol = (Conf<String>) this.protocol.clone();
        webSocketConfig.keyStore = (Conf<String>) this.keyStore.clone();
        webSocketConfig.keyStorePassword = (Conf<String>) this.keyStorePassword.clone();
        webSocketConfig.keyStoreFormat = (Conf<String>) this.keyStoreFormat.clone();
        webSocketConfig.trustStore = (Conf<String>) this.trustStore.clone();
        webSocketConfig.trustStorePassword = (Conf<String>) this.trustStorePassword.clone();
        webSocketConfig.trustStoreFormat = (Conf<String>) this.trustStoreFormat.clone();
        webSocketConfig.randomSession = (Conf<Boolean>) this.randomSession.clone();
        return webSocketConfig;
    }
}
