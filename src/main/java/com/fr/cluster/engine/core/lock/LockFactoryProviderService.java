/*
 * Holds one process-wide provider of cluster lock factories; the JGroups-backed provider is built
 * lazily unless another is set through setProvider.
 */
package com.fr.cluster.engine.core.lock;

import com.fr.cluster.lock.ClusterLockFactory;
import com.fr.cluster.lock.ClusterLockFactoryProvider;

/**
 * Cluster lock manager
 */
public class LockFactoryProviderService {
    private static final LockFactoryProviderService INSTANCE = new LockFactoryProviderService();
    //默认返回JGroup 实现的集群锁
    private volatile ClusterLockFactoryProvider provider;

    public static LockFactoryProviderService getInstance() {
        return INSTANCE;
    }

    public ClusterLockFactory createFactory() {
        return getProvider().createFactory();
    }

    public ClusterLockFactoryProvider getProvider() {
        // Double-checked locking on the volatile field builds the default only once, even when
        // several threads make the first call together.
        if (provider == null) {
            synchronized (this) {
                if (provider == null) {
                    provider = new JGroupLockFactoryProvider();
                }
            }
        }
        return provider;
    }

    public void setProvider(ClusterLockFactoryProvider provider) {
        // Setting a provider before the first getProvider call means the default is never built.
        this.provider = provider;
    }
}
