package com.fr.config;

import com.fr.config.utils.Configs;

/**
 * A configuration whose namespace (its table name) is the simple name of its class.
 */
public abstract class DefaultConfiguration extends Configuration {

    @Override
    public String getNameSpace() {
        return getClass().getSimpleName();
    }

    /**
     * A copy whose holders are unbound and carry the current values, so changing the copy leaves
     * the stored configuration untouched.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Object cloned = super.clone();
        Configs.cloneFields(cloned);
        return cloned;
    }
}
