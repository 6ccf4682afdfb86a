package com.fr.collections;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.collections.api.FineCollectionsClient;
import com.fr.collections.cluster.client.RedisCollectionsClient;
import com.fr.collections.standalone.StandaloneCollectionsClient;
import com.fr.store.SelectorFactory;
import com.fr.store.impl.redis.accessor.FineJedisPool;

/**
 * Gives the collections client of the current mode: one in this JVM when the node runs alone, one
 * on the state server's Redis in a cluster.
 */
public class FineCollections {

    private static final FineCollections INSTANCE = new FineCollections();

    private final FineCollectionsClient standalone = new StandaloneCollectionsClient();
    private volatile RedisCollectionsClient redis;

    private FineCollections() {
    }

    public static FineCollections getInstance() {
        return INSTANCE;
    }

    public FineCollectionsClient getClient() {
        if (!ClusterBridge.isClusterMode()) {
            return standalone;
        }
        if (redis == null) {
            synchronized (this) {
                if (redis == null) {
                    redis = new RedisCollectionsClient(MachineMarker.currentID(), SelectorFactory.getRedisConfig(), FineJedisPool.getPool());
                }
            }
        }
        return redis;
    }

    /**
     * Closes the Redis client, so the next one is made with the current settings.
     */
    public synchronized void reset() {
        if (redis != null) {
            redis.close();
            redis = null;
        }
    }
}
