/*
 * Starts the state server by refreshing the Redis pool from the settings of the configured type.
 * On the first start it also registers two config listeners: RedisChangeListener, and one that
 * refreshes the pool, resets the collections and rewires the state-hub services whenever
 * StateServerConfig changes. Stopping cleans the services' stores and locks, resets the
 * collections, and closes the Redis template and the cluster pool.
 */
package com.fr.store;

import com.fr.collections.FineCollections;
import com.fr.config.Configuration;
import com.fr.config.holder.ConfigChangeListener;
import com.fr.config.holder.ValidateConfigManger;
import com.fr.module.Activator;
import com.fr.store.impl.redis.RedisTemplate;
import com.fr.store.impl.redis.accessor.FineJedisClusterPool;
import com.fr.store.impl.redis.accessor.FineJedisPool;
import com.fr.store.impl.redis.accessor.RedisChangeListener;

/**
 * Starts the state server: the Redis pool of the configured type, rebuilt when the Redis settings
 * or the type change. The state-hub services and collections pick their store when asked for.
 */
public class StateServerActivator extends Activator {

    /**
     * Set under the class lock so that a later start, after a stop, does not register the
     * listeners a second time; stop never resets it, so the listeners stay registered across
     * restarts.
     */
    private static boolean listening;

    @Override
    public void start() {
        // getRedisConfig returns null when the type is neither REDIS nor REDIS_CLUSTER.
        FineJedisPool.getPool().refresh(SelectorFactory.getRedisConfig());
        synchronized (StateServerActivator.class) {
            if (!listening) {
                listening = true;
                ValidateConfigManger.getInstance().registerListener(new RedisChangeListener());
                ValidateConfigManger.getInstance().registerListener(new ConfigChangeListener() {
                    @Override
                    public boolean accept(Class<? extends Configuration> config) {
                        // Reacts only to StateServerConfig, which is where the type lives; changes
                        // to the Redis settings go to RedisChangeListener.
                        return config.equals(StateServerConfig.class);
                    }

                    @Override
                    public void change() {
                        // In order: the pool is refreshed from the new type, the collections are
                        // reset, and StateHubManager gives every existing service a store and a
                        // lock of the new mode and type.
                        FineJedisPool.getPool().refresh(SelectorFactory.getRedisConfig());
                        FineCollections.getInstance().reset();
                        StateHubManager.refresh();
                    }
                });
            }
        }
    }

    @Override
    public void stop() {
        // clean also forgets which mode and type the services were wired for, so the first
        // applyForService after the next start wires them again.
        StateHubManager.clean();
        FineCollections.getInstance().reset();
        RedisTemplate.getInstance().close();
        FineJedisClusterPool.close();
    }
}
