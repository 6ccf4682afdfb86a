/*
 * Serializable pairing of a resource path with its ResourceEntry, plus a consistence flag that
 * starts false and can be changed only from within this package.
 */
package com.fr.io.sync.cluster;

import com.fr.io.monitor.ResourceEntry;

import java.io.Serializable;

public class ConsistenceEntry implements Serializable {
    private final String path;
    private final ResourceEntry entry;
    private boolean consistence = false;

    public ConsistenceEntry(String path, ResourceEntry entry) {
        this.path = path;
        this.entry = entry;
    }

    public String getPath() {
        return path;
    }

    public ResourceEntry getEntry() {
        return entry;
    }

    public boolean getConsistence() {
        return consistence;
    }

    void setConsistence(boolean consistence) {
        this.consistence = consistence;
    }
}
