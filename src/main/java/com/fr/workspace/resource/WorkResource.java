/*
 * Declares path-based file operations for a workspace: reading whole content or a stream, writing,
 * creating files or directories, deleting, renaming, listing with an optional filter, and querying
 * existence, type, modification time and length.
 */
package com.fr.workspace.resource;

import com.fr.stable.Filter;
import com.fr.workspace.base.WorkspaceAPI;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;

@WorkspaceAPI
public interface WorkResource {
    byte[] readFully(String path);

    @Nullable
    InputStream openStream(String path);

    void write(String path, byte[] bytes);

    boolean createFile(String path);

    boolean createDirectory(String path);

    boolean delete(String path);

    boolean rename(String path, String newPath);

    boolean exist(String path);

    String[] list(String path);

    String[] list(String path, Filter<String> filter);

    boolean isDirectory(String path);

    long lastModified(String path);

    long length(String path);
}
