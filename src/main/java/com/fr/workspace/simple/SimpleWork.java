package com.fr.workspace.simple;

import com.fr.workspace.engine.base.FineObjectPool;

/**
 * Hands out the objects registered for local use.
 */
class SimpleWork {

    @SuppressWarnings("unchecked")
    static <T> T get(Class<T> clazz) {
        return (T) FineObjectPool.getInstance().getLocalPool().get(clazz);
    }
}
