package com.fr.store;

/**
 * Makes the store and the lock of a state-server type.
 */
public interface ComponentSelector {

    Store selectStore(String type);

    Lock selectLock(String type);
}
