/*
 * Serves this server's workspace files through a single shared instance. Each WorkResource method
 * is one call to ResourceIOUtils with the same arguments, and it returns whatever that call gives,
 * such as the boolean results of create, delete and rename, without checks of its own. The list
 * without a filter passes a filter that accepts every name, so it gives the same names as the
 * filtered list would with no names rejected.
 */
package com.fr.workspace.engine.resource;

import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.Filter;
import com.fr.workspace.resource.WorkResource;

import java.io.InputStream;

/**
 * The files of this server's workspace, reached through the resource module. Paths are relative
 * to the workspace.
 */
public class FineWorkResource implements WorkResource {

    private static final FineWorkResource INSTANCE = new FineWorkResource();

    public static FineWorkResource getInstance() {
        return INSTANCE;
    }

    private FineWorkResource() {
    }

    @Override
    public byte[] readFully(String path) {
        return ResourceIOUtils.readBytes(path);
    }

    @Override
    public InputStream openStream(String path) {
        // The caller owns the returned stream and must close it; when the stream is sent to a
        // remote caller, InputStreamSerializer reads it to the end and then closes it.
        return ResourceIOUtils.read(path);
    }

    @Override
    public void write(String path, byte[] bytes) {
        ResourceIOUtils.write(path, bytes);
    }

    @Override
    public boolean createFile(String path) {
        return ResourceIOUtils.createFile(path);
    }

    @Override
    public boolean createDirectory(String path) {
        return ResourceIOUtils.createDirectory(path);
    }

    @Override
    public boolean delete(String path) {
        return ResourceIOUtils.delete(path);
    }

    @Override
    public boolean rename(String path, String newPath) {
        return ResourceIOUtils.rename(path, newPath);
    }

    @Override
    public boolean exist(String path) {
        return ResourceIOUtils.exist(path);
    }

    @Override
    public String[] list(String path) {
        return ResourceIOUtils.list(path, name -> true);
    }

    @Override
    public String[] list(String path, Filter<String> filter) {
        return ResourceIOUtils.list(path, filter);
    }

    @Override
    public boolean isDirectory(String path) {
        return ResourceIOUtils.isDirectory(path);
    }

    @Override
    public long lastModified(String path) {
        return ResourceIOUtils.lastModified(path);
    }

    @Override
    public long length(String path) {
        return ResourceIOUtils.length(path);
    }
}
