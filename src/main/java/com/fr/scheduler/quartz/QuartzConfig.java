/*
 * Keeps two integer settings in the program's configuration store, each defaulting to 10. They are
 * read and written through Conf holders.
 */
package com.fr.scheduler.quartz;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Settings of the scheduler: the threads that run jobs and the connections to its tables.
 */
public class QuartzConfig extends DefaultConfiguration {

    /**
     * Fetched from ConfigContext on first use and kept in a volatile field for later calls.
     */
    private static volatile QuartzConfig config = null;

    /**
     * The Identifier value is the name the setting is stored under; the holder starts at 10 until
     * a stored value replaces it.
     */
    @Identifier("threadCount")
    private Conf<Integer> threadCount = Holders.simple(10);

    @Identifier("maxConnections")
    private Conf<Integer> maxConnections = Holders.simple(10);

    public static QuartzConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(QuartzConfig.class);
        }
        return config;
    }

    public int getThreadCount() {
        return threadCount.get();
    }

    public void setThreadCount(int threadCount) {
        this.threadCount.set(threadCount);
    }

    public int getMaxConnections() {
        return maxConnections.get();
    }

    public void setMaxConnections(int maxConnections) {
        this.maxConnections.set(maxConnections);
    }
}
