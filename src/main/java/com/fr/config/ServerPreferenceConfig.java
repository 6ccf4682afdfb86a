package com.fr.config;

import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Server preferences.
 */
public class ServerPreferenceConfig extends DefaultConfiguration {

    private static volatile ServerPreferenceConfig config = null;

    @Identifier("firstDayOfWeek")
    private Conf<DayOfWeek> firstDayOfWeek = Holders.simple(DayOfWeek.MONDAY);

    public static ServerPreferenceConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(ServerPreferenceConfig.class);
        }
        return config;
    }

    public DayOfWeek getFirstDayOfWeek() {
        return firstDayOfWeek.get();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ServerPreferenceConfig cloned = (ServerPreferenceConfig) super.clone();
        cloned.firstDayOfWeek = (Conf<DayOfWeek>) firstDayOfWeek.clone();
        return cloned;
    }
}
