package com.fr.collections.config.redis;

/**
 * The Redis settings the collections and the state store connect with, taken from the
 * configuration when the pool is built.
 */
public class RedisCollectionConfig {

    /**
     * How long a lock is held without renewal, in ms; a holder renews it every third of this.
     */
    private static final long LOCK_WATCHDOG_TIMEOUT = 30000L;

    private final String type;
    private final String host;
    private final int port;
    private final String password;
    private final int maxConnection;

    public RedisCollectionConfig(String type, String host, int port, String password, int maxConnection) {
        this.type = type;
        this.host = host;
        this.port = port;
        this.password = password;
        this.maxConnection = maxConnection;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPassword() {
        return password;
    }

    public int getMaxConnection() {
        return maxConnection;
    }

    public long getLockWatchdogTimeout() {
        return LOCK_WATCHDOG_TIMEOUT;
    }
}
