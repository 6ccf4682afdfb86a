package com.fr.config.holder;

import com.fr.config.Configuration;

import java.util.Map;

/**
 * Runs after a configuration has been refreshed.
 */
public interface ConfigCallBack {

    void callback(Class<? extends Configuration> config, Map<CheckedKey, Object> changes);
}
