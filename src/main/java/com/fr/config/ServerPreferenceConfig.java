/*
 * Holds the server preferences for the first day of the week and the session timeout as stored
 * holder fields with defaults, served through one shared instance.
 */
package com.fr.config;

import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;

/**
 * Server preferences.
 */
public class ServerPreferenceConfig extends DefaultConfiguration {

    private static volatile ServerPreferenceConfig config = null;

    /**
     * Stored by enum constant name, so the default reads back as MONDAY; there is no setter.
     */
    @Identifier("firstDayOfWeek")
    private Conf<DayOfWeek> firstDayOfWeek = Holders.simple(DayOfWeek.MONDAY);

    /**
     * Milliseconds without an access after which a session is closed.
     */
    @Identifier("sessionDeadTime")
    private Conf<Long> sessionDeadTime = Holders.simple(30 * 60 * 1000L);

    public static ServerPreferenceConfig getInstance() {
        if (config == null) {
            config = ConfigContext.getConfigInstance(ServerPreferenceConfig.class);
        }
        return config;
    }

    public DayOfWeek getFirstDayOfWeek() {
        return firstDayOfWeek.get();
    }

    /**
     * Unboxes the held Long; the default is 30 * 60 * 1000 = 1,800,000 ms, half an hour.
     */
    public long getSessionDeadTime() {
        return sessionDeadTime.get();
    }

    public void setSessionDeadTime(long sessionDeadTime) {
        this.sessionDeadTime.set(sessionDeadTime);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ServerPreferenceConfig cloned = (ServerPreferenceConfig) super.clone();
        // Each holder's clone is unbound and carries its current value, so edits to the copy stay
        // out of the store.
        cloned.firstDayOfWeek = (Conf<DayOfWeek>) firstDayOfWeek.clone();
        cloned.sessionDeadTime = (Conf<Long>) sessionDeadTime.clone();
        return cloned;
    }
}
