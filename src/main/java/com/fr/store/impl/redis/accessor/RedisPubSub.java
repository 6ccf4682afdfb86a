/*
 * Lets a FineRedisPubSub receive messages through Jedis subscription callbacks by forwarding them
 * to it.
 */
package com.fr.store.impl.redis.accessor;

import com.fr.store.impl.redis.api.FineRedisPubSub;
import com.fr.third.redis.clients.jedis.JedisPubSub;

/**
 *  用于将FineRedisPubSub转换为RedisPubSub
 */
public class RedisPubSub extends JedisPubSub {

    private FineRedisPubSub pubSub;

    public RedisPubSub(FineRedisPubSub pubSub) {
        this.pubSub = pubSub;
    }

    /**
     * Only channel messages are forwarded; other callbacks keep JedisPubSub's default behaviour.
     */
    @Override
    public void onMessage(String channel, String message) {
        pubSub.onMessage(channel, message);
    }
}
