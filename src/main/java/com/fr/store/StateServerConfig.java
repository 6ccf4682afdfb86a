/*
 * Configuration holding the name of the state-server type, "REDIS" by default, which
 * SelectorFactory and StateHubManager read through a singleton fetched on first use.
 */
package com.fr.store;

import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Which state server the cluster keeps its shared state in, by the name of a
 * {@link com.fr.detector.Server}.
 */
public class StateServerConfig extends DefaultConfiguration {

    private static volatile StateServerConfig config = null;

    @Identifier("type")
    private Conf<String> type = Holders.simple("REDIS");

    /**
     * Fetched from ConfigContext on the first call and then kept in the volatile field.
     */
    public static StateServerConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(StateServerConfig.class);
        }
        return config;
    }

    public String getType() {
        return type.get();
    }

    public void setType(String type) {
        this.type.set(type);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The holder is cloned as well, so the clone gets its own holder for the type instead of
        // sharing the original's.
        StateServerConfig cloned = (StateServerConfig) super.clone();
        cloned.type = (Conf<String>) type.clone();
        return cloned;
    }
}
