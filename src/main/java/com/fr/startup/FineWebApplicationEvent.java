package com.fr.startup;

import com.fr.event.Event;
import com.fr.event.Null;

/**
 * Events of the web application's life.
 */
public enum FineWebApplicationEvent implements Event<Null> {
    /**
     * The modules have started and the Spring context is refreshed.
     */
    AFTER_RUN
}
