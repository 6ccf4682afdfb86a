package com.fr.cluster.lock;

/**
 * Makes the lock factory of the cluster.
 */
public interface ClusterLockFactoryProvider {

    ClusterLockFactory createFactory();
}
