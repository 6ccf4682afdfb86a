/*
 * Keeps single-server Redis settings as configuration holders with defaults: host, port, password,
 * maximum connections, a key prefix and an interval value. getInstance lazily loads the object
 * from ConfigContext into a volatile static field and reuses it. The getters and setters read and
 * write the holders directly. The password is the exception: SecurityToolbox encrypts it on set
 * and decrypts it on get. clone gives the copy its own holder for every setting.
 */
package com.fr.store.impl.redis;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.security.SecurityToolbox;

public class RedisConfig extends DefaultConfiguration {


    /**
     * The field is volatile so that an instance assigned by one thread is seen by other threads
     * calling getInstance.
     */
    private static volatile RedisConfig redisConfig = null;


    //存放redis的host和port
    private Conf<String> host = Holders.simple("localhost");
    private Conf<Integer> port = Holders.simple(6379);

    //redis服务器密码
    private Conf<String> password = Holders.simple("");

    private Conf<Integer> maxConnection = Holders.simple(200);
    private Conf<String> tableNamePrefix = Holders.simple("__fine_redis_key__");
    /**
     * The default is 300000; the value is stored and returned as a plain int with no conversion
     * here.
     */
    private Conf<Integer> expireStateRemoveInterval = Holders.simple(300000);

    public static RedisConfig getInstance() {
        if (redisConfig == null) {
            redisConfig = ConfigContext.getConfigInstance(RedisConfig.class);
        }
        return redisConfig;
    }


    public String getHost() {
        return host.get();
    }

    public int getPort() {
        return port.get();
    }

    public void setHost(String host) {
        this.host.set(host);
    }

    public void setPort(int port) {
        this.port.set(port);
    }

    public void setPassword(String password) {
        this.password.set(SecurityToolbox.encrypt(password));
    }

    public String getPassword() {
        // An empty stored value is the unset default and is returned without decrypting; any other
        // value is passed to SecurityToolbox.decrypt.
        String pwd = password.get();
        String result;
        if ("".equals(pwd)) {
            result = "";
        } else {
            result = SecurityToolbox.decrypt(pwd);
        }
        return result;
    }


    public void setMaxConnection(int maxConnection) {
        this.maxConnection.set(maxConnection);
    }

    public int getMaxConnection() {
        return maxConnection.get();
    }


    public String getTableNamePrefix() {
        return tableNamePrefix.get();
    }

    public void setTableNamePrefix(String tableNamePrefix) {
        this.tableNamePrefix.set(tableNamePrefix);
    }

    public int getExpireStateRemoveInterval() {
        return this.expireStateRemoveInterval.get();
    }


    public void setExpireStateRemoveInterval(int interval) {
        this.expireStateRemoveInterval.set(interval);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // All six holders are cloned and reassigned so that changes on the copy leave this
        // instance's settings untouched.
        RedisConfig config = (RedisConfig) super.clone();
        config.host = (Conf<String>) host.clone();
        config.port = (Conf<Integer>) port.clone();
        config.password = (Conf<String>) password.clone();
        config.maxConnection = (Conf<Integer>) maxConnection.clone();
        config.tableNamePrefix = (Conf<String>) tableNamePrefix.clone();
        config.expireStateRemoveInterval = (Conf<Integer>) expireStateRemoveInterval.clone();
        return config;
    }
}
