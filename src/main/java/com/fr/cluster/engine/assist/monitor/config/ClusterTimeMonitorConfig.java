package com.fr.cluster.engine.assist.monitor.config;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Settings of the cluster clock check: how many times a clock is read, how many readings must
 * agree, and by how many milliseconds a clock may differ. The deviation last measured on a
 * failed check is kept in memory.
 */
public class ClusterTimeMonitorConfig extends DefaultConfiguration {

    private static volatile ClusterTimeMonitorConfig instance;

    @Identifier("sumCount")
    private Conf<Integer> sumCount = Holders.simple(3);

    @Identifier("permitCount")
    private Conf<Integer> permitCount = Holders.simple(2);

    @Identifier("permitError")
    private Conf<Long> permitError = Holders.simple(5000L);

    private volatile long timeDeviation;

    public static ClusterTimeMonitorConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ClusterTimeMonitorConfig.class);
        }
        return instance;
    }

    public int getSumCount() {
        return sumCount.get();
    }

    public int getPermitCount() {
        return permitCount.get();
    }

    public long getPermitError() {
        return permitError.get();
    }

    public void setPermitError(long permitError) {
        this.permitError.set(permitError);
    }

    public long getTimeDeviation() {
        return timeDeviation;
    }

    public void setTimeDeviation(long timeDeviation) {
        this.timeDeviation = timeDeviation;
    }
}
