/*
 * Holds three timeouts for requests forwarded between cluster nodes as configuration entries, each
 * a Conf holder with a default and plain getters and setters. The one shared instance comes from
 * ConfigContext on the first getInstance call and is kept in a static field after that. clone
 * gives the copy its own clones of the holders.
 */
package com.fr.web.core.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Timeouts, in milliseconds, of the requests that one cluster node forwards to another.
 */
public class ClusterRedirectConfig extends DefaultConfiguration {

    /**
     * Filled by getInstance and returned as is on later calls; volatile so a value stored by one
     * thread is seen by the others.
     */
    private static volatile ClusterRedirectConfig config = null;

    /**
     * How long to wait for a pooled connection.
     */
    @Identifier("connectionRequestTimeout")
    private Conf<Integer> connectionRequestTimeout = Holders.simple(5000);

    /**
     * How long to wait for data once connected.
     */
    @Identifier("socketTimeout")
    private Conf<Integer> socketTimeout = Holders.simple(60000);

    /**
     * Defaults to 5000 ms, the same as connectionRequestTimeout.
     */
    @Identifier("connectionTimeout")
    private Conf<Integer> connectionTimeout = Holders.simple(5000);

    public static ClusterRedirectConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(ClusterRedirectConfig.class);
        }
        return config;
    }

    public int getConnectionRequestTimeout() {
        return connectionRequestTimeout.get();
    }

    public void setConnectionRequestTimeout(int timeout) {
        connectionRequestTimeout.set(timeout);
    }

    public int getSocketTimeout() {
        return socketTimeout.get();
    }

    public void setSocketTimeout(int timeout) {
        socketTimeout.set(timeout);
    }

    public int getConnectionTimeout() {
        return connectionTimeout.get();
    }

    public void setConnectionTimeout(int timeout) {
        connectionTimeout.set(timeout);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the fields as references, so without the three lines below the clone
        // would share the original's holder objects.
        ClusterRedirectConfig cloned = (ClusterRedirectConfig) super.clone();
        cloned.connectionRequestTimeout = (Conf<Integer>) connectionRequestTimeout.clone();
        cloned.socketTimeout = (Conf<Integer>) socketTimeout.clone();
        cloned.connectionTimeout = (Conf<Integer>) connectionTimeout.clone();
        return cloned;
    }
}
