/*
 * Pool contract: return an object for a requested class, then close.
 */
package com.fr.workspace.pool;

/**
 * 连接对象池
 */
public interface WorkObjectPool {
    <T> T get(Class<T> clazz);

    void close();
}
