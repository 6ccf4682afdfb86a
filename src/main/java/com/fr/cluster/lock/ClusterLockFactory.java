package com.fr.cluster.lock;

/**
 * Gives the cluster lock of a name, a class or a singleton object.
 */
public interface ClusterLockFactory {

    ClusterLock get(String name);

    ClusterLock get(Class<?> clazz);

    ClusterLock get(Object subject);

    void clear();

    String dump();
}
