package com.fr.store;

/**
 * Counts the entries of a table.
 */
public interface StorageStatistics {

    long getCount(String tableName);
}
