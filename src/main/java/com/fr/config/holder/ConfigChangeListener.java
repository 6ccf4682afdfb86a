package com.fr.config.holder;

import com.fr.config.Configuration;

/**
 * Told when a configuration it accepts has changed.
 */
public interface ConfigChangeListener {

    boolean accept(Class<? extends Configuration> config);

    void change();
}
