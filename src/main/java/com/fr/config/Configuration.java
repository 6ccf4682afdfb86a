/*
 * Base type for configuration objects: each names its namespace, may override the empty initialize
 * hook that ConfigContext calls after registering it, and can hand out a typed copy through
 * mirror, which logs clone failures and rethrows them as RuntimeException.
 */
package com.fr.config;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.FCloneable;

/**
 * 配置类
 */
public abstract class Configuration implements FCloneable {
    /**
     * @return 配置类的命名空间
     */
    public abstract String getNameSpace();

    protected void initialize() {

    }

    public <T> T mirror() {
        try {
            return (T) this.clone();
        } catch (CloneNotSupportedException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
