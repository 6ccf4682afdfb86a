package com.fr.io.repository;

import com.fr.stable.Filter;

import java.io.InputStream;

/**
 * Storage of resource files. Paths are full paths, with the work root joined.
 */
public interface ResourceRepository {

    String getWorkRoot();

    /**
     * Null when there is no such file.
     */
    InputStream read(String path);

    /**
     * Null when there is no such file.
     */
    byte[] readFully(String path);

    void write(String path, byte[] bytes);

    boolean createFile(String path);

    boolean createDirectory(String path);

    boolean delete(String path);

    boolean rename(String path, String newPath);

    boolean exist(String path);

    /**
     * Names of the children accepted by the filter; empty, never null.
     */
    String[] list(String dir, Filter<String> filter);

    boolean isDirectory(String path);

    long lastModified(String path);

    long length(String path);
}
