package com.fr.web.socketio;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;

/**
 * Modules put the DisconnectHolders of the socket server under this key.
 */
public class DisconnectKey {

    public static final StableKey<DisconnectHolder> KEY = new BaseStableKey<DisconnectHolder>();
}
