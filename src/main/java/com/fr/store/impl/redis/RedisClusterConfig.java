/*
 * Stores Redis cluster settings as configuration holders: a collection of HostAndPort nodes, a
 * maximum connection count defaulting to 200, and a password. getInstance obtains the object from
 * ConfigContext once and caches it in a static field. Nodes are changed on the same collection
 * holder by adding, removing or replacing the whole collection. The password is encrypted when set
 * and decrypted when read.
 */
package com.fr.store.impl.redis;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.ObjectColConf;
import com.fr.security.SecurityToolbox;

import java.util.ArrayList;
import java.util.Collection;

/**
 * redis集群配置
 */
public class RedisClusterConfig extends DefaultConfiguration {
    private static RedisClusterConfig config = null;
    private ObjectColConf<Collection<HostAndPort>> servers = Holders.objCollection(new ArrayList<HostAndPort>(), HostAndPort.class);
    private Conf<Integer> maxConnection = Holders.simple(200);
    private Conf<String> password = Holders.simple("");

    public static RedisClusterConfig getInstance() {
        // The first call fetches the instance from ConfigContext; later calls return the cached
        // object.
        if (config == null) {
            config = ConfigContext.getConfigInstance(RedisClusterConfig.class);
        }
        return config;
    }

    /**
     * 添加结点
     *
     * @param server 结点
     */
    public void addServer(HostAndPort server) {
        servers.add(server);
    }

    /**
     * 删除结点
     *
     * @param server 结点
     */
    public void removeServer(HostAndPort server) {
        servers.remove(server);
    }

    /**
     * 设置结点
     *
     * @param servers server
     */
    public void setServers(Collection<HostAndPort> servers) {
        this.servers.set(servers);
    }

    /**
     * 设置最大连接数
     *
     * @param maxConnection 最大连接数
     */
    public void setMaxConnection(int maxConnection) {
        this.maxConnection.set(maxConnection);
    }

    /**
     * 获取最大连接数
     */
    public int getMaxConnection() {
        return maxConnection.get();
    }

    /**
     * 获取所有结点
     */
    public Collection<HostAndPort> getServers() {
        return servers.get();
    }

    public void setPassword(String password) {
        this.password.set(SecurityToolbox.encrypt(password));
    }

    public String getPassword() {
        // A stored empty string means no password was set, so it is returned without decrypting.
        String pwd = password.get();
        String result;
        if ("".equals(pwd)) {
            result = "";
        } else {
            result = SecurityToolbox.decrypt(pwd);
        }
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RedisClusterConfig config = (RedisClusterConfig) super.clone();
        // Each holder is cloned and reassigned so the copy's setters do not change the original's
        // values through shared holder objects.
        config.servers = (ObjectColConf<Collection<HostAndPort>>) servers.clone();
        config.password = (Conf<String>) password.clone();
        config.maxConnection = (Conf<Integer>) maxConnection.clone();
        return config;
    }
}
