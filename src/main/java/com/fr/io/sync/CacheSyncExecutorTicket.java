/*
 * Holds the single process-wide ticket that turns a local CacheSyncExecutor into a cluster RPC
 * proxy. approach builds the proxy with the lock that beforeJoin fetched, so beforeJoin must run
 * first or the proxy gets a null lock. getExecutor falls back to the local executor while no proxy
 * exists.
 */
package com.fr.io.sync;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.entry.ClusterTicketAdaptor;
import com.fr.cluster.entry.ClusterToolKit;
import com.fr.cluster.lock.ClusterLock;
import com.fr.cluster.rpc.proxy.filter.AnnotationInvocationFilter;
import com.fr.io.sync.base.SyncCacheExecutorProvider;

/**
 * 声明一个rpc代理通行证
 */
public class CacheSyncExecutorTicket extends ClusterTicketAdaptor {

    private ClusterLock lock;
    private SyncCacheExecutorProvider executor = new CacheSyncExecutor();

    private volatile SyncCacheExecutorProvider proxy;

    private static volatile CacheSyncExecutorTicket instance = new CacheSyncExecutorTicket();

    public static CacheSyncExecutorTicket getInstance() {
        return instance;
    }

    @Override
    public void beforeJoin() {
        lock = ClusterBridge.getLockFactory().get(CacheSyncExecutor.class);
    }

    @Override
    public void approach(ClusterToolKit kit) {

        // The proxy wraps the same executor instance that getExecutor returns before this runs.
        this.proxy = kit.getRPCProxyFactory().newBuilder(executor)
                .setInvokeFilter(new AnnotationInvocationFilter())
                .setClusterLock(lock)
                .setAsync(true)
                .setInvokeLocalFirst(false)
                .build();

    }

    public SyncCacheExecutorProvider getExecutor() {
        if (proxy == null) {
            return executor;
        }
        return proxy;
    }

}
