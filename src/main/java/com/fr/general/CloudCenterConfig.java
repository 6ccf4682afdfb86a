/*
 * Holds the persisted "online" switch, which defaults to true, and hands out one instance obtained
 * from ConfigContext on first use.
 */
package com.fr.general;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

public class CloudCenterConfig extends DefaultConfiguration {

    @Identifier("online")
    private Conf<Boolean> online = Holders.simple(true);

    /**
     * Volatile, so an instance that one thread stores is seen by other threads.
     */
    private static volatile CloudCenterConfig config = null;


    public static CloudCenterConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(CloudCenterConfig.class);
        }
        return config;

    }

    public boolean isOnline() {
        return online.get();
    }

    public void setOnline(boolean online) {
        this.online.set(online);
    }
}
