package com.fr.web.socketio;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;

/**
 * Modules put the EventHolders of the socket server under this key.
 */
public class EventKey {

    public static final StableKey<EventHolder> KEY = new BaseStableKey<EventHolder>();
}
