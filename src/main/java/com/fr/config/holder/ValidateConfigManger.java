package com.fr.config.holder;

import com.fr.config.Configuration;
import com.fr.config.ValidateConfigProvider;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered listeners and callbacks that configurations have changed. Holders read
 * through the store's table cache, which a commit, a rollback or a remote edit already drops, so
 * nothing is re-read here.
 */
public class ValidateConfigManger implements ValidateConfigProvider {

    private static final ValidateConfigManger INSTANCE = new ValidateConfigManger();

    private final List<ConfigChangeListener> listeners = new CopyOnWriteArrayList<ConfigChangeListener>();
    private final List<ConfigCallBack> callBacks = new CopyOnWriteArrayList<ConfigCallBack>();

    public static ValidateConfigManger getInstance() {
        return INSTANCE;
    }

    @Override
    public void registerListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void registerCallBack(ConfigCallBack callBack) {
        callBacks.add(callBack);
    }

    @Override
    public void validateConfig(Set<Class<? extends Configuration>> keys, List<ResidentCacheEvent> events) {
        for (Class<? extends Configuration> key : keys) {
            validateConfig(key);
        }
    }

    /**
     * Takes a raw Class: the remote table cache passes the class it looked up by table name.
     * A failing listener is logged and the others still run.
     */
    @Override
    public void validateConfig(Class key) {
        for (ConfigChangeListener listener : listeners) {
            try {
                if (listener.accept(key)) {
                    listener.change();
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void fireCallBack(Class<? extends Configuration> config, Map<CheckedKey, Object> changes) {
        for (ConfigCallBack callBack : callBacks) {
            callBack.callback(config, changes);
        }
    }
}
