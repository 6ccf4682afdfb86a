/*
 * Rebuilds the shared Redis pool from the current Redis configuration whenever a standalone or
 * cluster Redis configuration class changes.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.config.Configuration;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.store.SelectorFactory;
import com.fr.store.impl.redis.RedisClusterConfig;
import com.fr.store.impl.redis.RedisConfig;

public class RedisChangeListener implements ConfigChangeListener {

    @Override
    public boolean accept(Class<? extends Configuration> c) {
        // Compares classes exactly, so subclasses of these configurations are not accepted.
        return c.equals(RedisConfig.class) || c.equals(RedisClusterConfig.class);
    }

    @Override
    public void change() {
        FineJedisPool.getPool().refresh(SelectorFactory.getRedisConfig());
    }
}
