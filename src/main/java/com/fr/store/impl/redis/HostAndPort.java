/*
 * Holds one Redis node's host, port, password and a result string as configuration holders, with
 * defaults of localhost, 6379 and empty strings. The password is stored encrypted through
 * SecurityToolbox and decrypted when read.
 */
package com.fr.store.impl.redis;

import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.utils.UniqueKey;
import com.fr.security.SecurityToolbox;

/**
 * 各个服务
 */
public class HostAndPort extends UniqueKey {

    private Conf<String> host = Holders.simple("localhost");
    private Conf<Integer> port = Holders.simple(6379);
    private Conf<String> password = Holders.simple("");
    private Conf<String> result = Holders.simple("");

    public HostAndPort() {
    }

    /**
     * The Integer port is unboxed when passed to setPort, so a null port throws
     * NullPointerException. The password is not set here and keeps its empty default.
     */
    public HostAndPort(String host, Integer port, String result) {
        this.setHost(host);
        this.setPort(port);
        this.setResult(result);
    }

    public void setHost(String host) {
        this.host.set(host);
    }

    public void setPort(int port) {
        this.port.set(port);
    }

    public String getHost() {
        return host.get();
    }

    public int getPort() {
        return port.get();
    }

    public void setPassword(String password) {
        this.password.set(SecurityToolbox.encrypt(password));
    }

    public String getPassword() {
        // An unset password is the empty default and is returned as is, without calling decrypt.
        String pwd = password.get();
        String result;
        if ("".equals(pwd)) {
            result = "";
        } else {
            result = SecurityToolbox.decrypt(pwd);
        }
        return result;
    }


    public String getResult() {
        return result.get();
    }

    public void setResult(String result) {
        this.result.set(result);
    }
}
