package com.fr.web.socketio;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;

/**
 * Modules put the ConnectHolders of the socket server under this key.
 */
public class ConnectKey {

    public static final StableKey<ConnectHolder> KEY = new BaseStableKey<ConnectHolder>();
}
