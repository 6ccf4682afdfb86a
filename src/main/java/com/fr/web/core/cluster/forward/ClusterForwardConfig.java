/*
 * Holds the cluster forwarding settings (enable flag, strategy name, threshold and datum) as Conf
 * holders registered under their @Identifier keys. They are reached through a lazily fetched
 * singleton. The strategy is stored as an enum name and mapped back through
 * ForwardStrategy.fromString.
 */
package com.fr.web.core.cluster.forward;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

import org.jetbrains.annotations.NotNull;

public class ClusterForwardConfig extends DefaultConfiguration {

    private static final float DEFAULT_THRESHOLD = 0.75F;
    private static final float DEFAULT_DATUM = 0.83F;
    private static final String DEFAULT_STRATEGY = ForwardStrategy.STANDARD.name();

    /**
     * 阈值
     */
    @Identifier("threshold")
    private Conf<Float> threshold = Holders.simple(DEFAULT_THRESHOLD);

    /**
     * datum
     */
    @Identifier("datum")
    private Conf<Float> datum = Holders.simple(DEFAULT_DATUM);

    /**
     * 转发策略
     */
    @Identifier("strategy")
    private Conf<String> strategy = Holders.simple(DEFAULT_STRATEGY);

    /**
     * 是否开启转发
     */
    @Identifier("enable")
    private Conf<Boolean> enable = Holders.simple(false);

    private static volatile ClusterForwardConfig INSTANCE;

    /**
     * INSTANCE is fetched from ConfigContext on first use and reused afterwards.
     */
    public static ClusterForwardConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = ConfigContext.getConfigInstance(ClusterForwardConfig.class);
        }
        return INSTANCE;
    }

    public float getThreshold() {
        return threshold.get();
    }

    public void setThreshold(float threshold) {
        this.threshold.set(threshold);
    }

    /**
     * Never null: a stored name that matches no constant, ignoring case, yields STANDARD.
     */
    @NotNull
    public ForwardStrategy getStrategy() {
        return ForwardStrategy.fromString(this.strategy.get());
    }

    public void setStrategy(@NotNull ForwardStrategy strategy) {
        this.strategy.set(strategy.name());
    }

    public float getDatum() {
        return datum.get();
    }

    public void setDatum(float datum) {
        this.datum.set(datum);
    }

    public boolean isEnable() {
        return enable.get();
    }

    public void setEnable(boolean enable) {
        this.enable.set(enable);
    }
}
