/*
 * Forwards each WorkResource call, with its arguments unchanged, to the WorkResource of whichever
 * workspace WorkContext holds as current at that moment. The workspace is looked up again on every
 * call rather than kept, so a workspace switch takes effect on the next call, whether the new
 * workspace is local or remote. Two calls in a row can therefore reach different workspaces if a
 * switch falls between them.
 */
package com.fr.workspace.engine.resource;

import com.fr.stable.Filter;
import com.fr.workspace.WorkContext;
import com.fr.workspace.resource.WorkResource;

import java.io.InputStream;

/**
 * Hands every call to the work resource of the current workspace, so callers keep working when
 * the workspace is switched.
 */
public class FineWorkResourceAdaptor implements WorkResource {

    /**
     * Asks the current workspace for its WorkResource; for a RemoteWorkspace that is an RPC proxy,
     * so every forwarded call becomes a round trip to the server.
     */
    private WorkResource current() {
        return WorkContext.getCurrent().get(WorkResource.class);
    }

    @Override
    public byte[] readFully(String path) {
        return current().readFully(path);
    }

    @Override
    public InputStream openStream(String path) {
        return current().openStream(path);
    }

    @Override
    public void write(String path, byte[] bytes) {
        current().write(path, bytes);
    }

    @Override
    public boolean createFile(String path) {
        return current().createFile(path);
    }

    @Override
    public boolean createDirectory(String path) {
        return current().createDirectory(path);
    }

    @Override
    public boolean delete(String path) {
        return current().delete(path);
    }

    @Override
    public boolean rename(String path, String newPath) {
        return current().rename(path, newPath);
    }

    @Override
    public boolean exist(String path) {
        return current().exist(path);
    }

    @Override
    public String[] list(String path) {
        return current().list(path);
    }

    @Override
    public String[] list(String path, Filter<String> filter) {
        return current().list(path, filter);
    }

    @Override
    public boolean isDirectory(String path) {
        return current().isDirectory(path);
    }

    @Override
    public long lastModified(String path) {
        return current().lastModified(path);
    }

    @Override
    public long length(String path) {
        return current().length(path);
    }
}
