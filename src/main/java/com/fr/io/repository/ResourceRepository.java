package com.fr.io.repository;

import com.fr.stable.Filter;

import java.io.InputStream;
import java.net.URL;

/**
 * Storage of resource files. Paths are full paths, with the work root joined.
 */
public interface ResourceRepository {

    String getRepoName();

    void setRepoName(String repoName);

    /**
     * The identity of the factory type that made it, such as "FileSystem".
     */
    String getIdentity();

    String getWorkRoot();

    String getSeparator();

    /**
     * Whether length gives the real size on disk.
     */
    boolean isAccurateDiskSize();

    /**
     * Null when there is no such file.
     */
    FineFileEntry getEntry(String path);

    /**
     * Empty, never null.
     */
    FineFileEntry[] listEntry(String dir);

    URL getResource(String path);

    /**
     * Null when there is no such file.
     */
    InputStream read(String path);

    /**
     * Null when there is no such file.
     */
    byte[] readFully(String path);

    InputStream openStream(String path);

    void write(String path, InputStream in);

    void write(String path, byte[] bytes);

    void appendWrite(String path, InputStream in);

    void appendWrite(String path, byte[] bytes);

    boolean createFile(String path);

    boolean createDirectory(String path);

    boolean delete(String path);

    boolean copy(String source, String target);

    boolean rename(String path, String newPath);

    boolean exist(String path);

    /**
     * Names of the children; empty, never null.
     */
    String[] list(String dir);

    /**
     * Names of the children accepted by the filter; empty, never null.
     */
    String[] list(String dir, Filter<String> filter);

    boolean isDirectory(String path);

    long lastModified(String path);

    long length(String path);

    void shutDown();
}
