package com.fr.cluster.lock;

import java.util.concurrent.locks.Lock;

/**
 * A lock held across the nodes of the cluster.
 */
public interface ClusterLock extends Lock {
}
