package com.fr.stable.db.cache;

import com.fr.third.org.hibernate.cache.spi.RegionFactory;

/**
 * The second-level cache of the program's database.
 */
public interface RegionFactoryProvider extends RegionFactory {

    /**
     * Evicts expired entries and flushes every cache.
     */
    void recycleMemory();
}
