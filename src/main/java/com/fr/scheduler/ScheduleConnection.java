/*
 * Implements Quartz's ConnectionProvider as a small pool. In initialize, a Semaphore sized to
 * maxConnections caps how many connections are out at once. An idle queue holds returned
 * connections for reuse. getConnection takes a permit, then either reuses a valid idle connection
 * or opens a new one through DriverManager. It wraps the connection in a proxy whose close hands
 * it back and releases the permit. The setters must run before initialize, because the permit
 * count is fixed there.
 */
package com.fr.scheduler;

import com.fr.log.FineLoggerFactory;
import com.fr.third.v2.org.quartz.utils.ConnectionProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * The connections of the scheduler's job store to the program's database: a pool of at most
 * maxConnections. Quartz creates it by name and sets the dataSource.myDS.* settings through the
 * setters, then calls initialize.
 */
public class ScheduleConnection implements ConnectionProvider {

    private String url;
    private String driver;
    private String user;
    private String password;
    /**
     * Pool size used when Quartz supplies no maxConnections setting.
     */
    private int maxConnections = 10;

    /**
     * Stays null until initialize runs, so getConnection must come after initialize.
     */
    private Semaphore permits;
    /**
     * Holds connections whose proxy was closed; they stay physically open, waiting for reuse.
     */
    private final BlockingQueue<Connection> idle = new LinkedBlockingQueue<Connection>();

    public void setURL(String url) {
        this.url = url;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Quartz hands an empty password on as null.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections = maxConnections;
    }

    @Override
    public void initialize() throws SQLException {
        try {
            // Loading the driver class with initialization lets it register itself with
            // DriverManager.
            Class.forName(driver, true, ScheduleConnection.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver not found: " + driver, e);
        }
        permits = new Semaphore(maxConnections);
    }

    /**
     * Waits while maxConnections are in use. Closing the connection returns it to the pool.
     */
    @Override
    public Connection getConnection() throws SQLException {
        try {
            // Blocks until one of the permits is free. On interrupt, the flag is restored and the
            // interrupt is reported as an SQLException.
            permits.acquire();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SQLException(e);
        }
        try {
            Connection connection = idle.poll();
            // An idle connection that does not pass isValid within one second is closed and
            // replaced by a new one.
            if (connection != null && !connection.isValid(1)) {
                close(connection);
                connection = null;
            }
            return pooled(connection == null ? DriverManager.getConnection(url, user, password) : connection);
        } catch (SQLException | RuntimeException e) {
            // Any failure after the permit was taken gives it back, so failed attempts do not
            // shrink the pool.
            permits.release();
            throw e;
        }
    }

    private Connection pooled(final Connection connection) {
        return (Connection) Proxy.newProxyInstance(ScheduleConnection.class.getClassLoader(), new Class[]{Connection.class},
                new InvocationHandler() {
                    // Per proxy, so a second close neither queues the same connection twice nor
                    // releases an extra permit.
                    private boolean closed = false;

                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("close".equals(method.getName())) {
                            if (!closed) {
                                closed = true;
                                idle.offer(connection);
                                permits.release();
                            }
                            return null;
                        }
                        if ("isClosed".equals(method.getName())) {
                            // After close the proxy reports itself closed, although the underlying
                            // connection stays open in the idle queue.
                            return closed || connection.isClosed();
                        }
                        try {
                            return method.invoke(connection, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflection wrapper so callers see the driver's own
                            // exception.
                            throw e.getCause();
                        }
                    }
                });
    }

    @Override
    public void shutdown() {
        // Drains and closes only the idle queue; connections still held by callers are not touched
        // here.
        Connection connection;
        while ((connection = idle.poll()) != null) {
            close(connection);
        }
    }

    /**
     * Close failures are logged and swallowed so draining goes on.
     */
    private static void close(Connection connection) {
        try {
            connection.close();
        } catch (SQLException e) {
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
        }
    }
}
