package com.fr.io.sync.base;

import com.fr.cluster.rpc.proxy.filter.BroadCast;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.cache.ehcache.element.ResourceElementKey;

/**
 * What every node does to its resource cache; in a cluster the calls reach every node.
 */
public interface SyncCacheExecutorProvider {

    @BroadCast
    void refreshCache() throws Exception;

    @BroadCast
    void invalidate(ResourceElementKey key) throws Exception;

    @BroadCast
    void setCacheMode(CacheMode mode) throws Exception;
}
