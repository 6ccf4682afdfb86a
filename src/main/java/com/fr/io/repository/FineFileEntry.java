/*
 * Value object for one listing entry: the path fixes its identity, while name, kind, size and time
 * are set afterwards by whoever builds the listing. Equality, hash and order all use only the
 * path, so sorting gives path order and a set holds one entry per path.
 */
package com.fr.io.repository;

import java.io.Serializable;

/**
 * One entry of a repository listing. Entries are equal and ordered by their full path.
 */
public class FineFileEntry implements Serializable, Comparable<FineFileEntry> {

    private String path;
    private String name;
    private boolean directory;
    private long size;
    private long timestamp;

    public FineFileEntry(String path) {
        this.path = path;
        // The name is the part after the last slash, so "a/b/c.cpt" gives "c.cpt". With no slash,
        // lastIndexOf returns -1 and the whole path is kept; a path ending in a slash gives an
        // empty name.
        this.name = path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(FineFileEntry o) {
        // Plain String comparison by UTF-16 code units, so "Z.cpt" sorts before "a.cpt".
        return path.compareTo(o.path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FineFileEntry && path.equals(((FineFileEntry) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
