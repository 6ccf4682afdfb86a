package com.fr.config;

import com.fr.event.BaseEvent;
import com.fr.event.Event;

/**
 * Fired with a table name (namespace) after the server changed that table.
 */
public class RemoteConfigEvent {

    public static final Event<String> EDIT = new BaseEvent<String>();
}
