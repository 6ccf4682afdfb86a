/*
 * Routes cache refresh, key invalidation and cache-mode changes to the local SyncCacheContext and
 * EventDispatcher. getInstance hands out the ticket's executor, which becomes a cluster RPC proxy
 * wrapping an instance of this class once the ticket has approached the cluster.
 */
package com.fr.io.sync;

import com.fr.event.EventDispatcher;
import com.fr.io.SyncCacheContext;
import com.fr.io.cache.config.CacheMode;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.sync.base.SyncCacheExecutorProvider;

/**
 * 同步的一个实现层，如果没有做集群环境下的缓存同步，那么不走rpc
 */
public class CacheSyncExecutor implements SyncCacheExecutorProvider {

    /**
     * Returns the plain local executor until the ticket's approach step has built the proxy.
     */
    public static SyncCacheExecutorProvider getInstance() {

        return CacheSyncExecutorTicket.getInstance().getExecutor();
    }

    @Override
    public void refreshCache() throws Exception {
        SyncCacheContext.refreshCache();
    }

    @Override
    public void invalidate(ResourceElementKey key) throws Exception {
        SyncCacheContext.invalidateCache(key, true);
    }

    @Override
    public void setCacheMode(CacheMode mode) throws Exception {

        EventDispatcher.fire(CacheMode.CACHE_MODE_EVENT, mode);

    }

}
