/*
 * Ignores the requested type and gives each call a new MemoryStore and MemoryLock, each store with
 * its own clean thread.
 */
package com.fr.store.impl;

import com.fr.store.ComponentSelector;
import com.fr.store.Lock;
import com.fr.store.Store;

public class StandAloneSelector implements ComponentSelector{
    @Override
    public Store selectStore(String type) {
        return new MemoryStore();
    }

    @Override
    public Lock selectLock(String type) {
        return new MemoryLock();
    }
}
