/*
 * Workspace backed by a local base directory. It reports itself as local, root and not a cluster,
 * with no war deployment. It has an empty description and no connection, and it hands out objects
 * for a class through SimpleWork.
 */
package com.fr.workspace.simple;

import com.fr.stable.StringUtils;
import com.fr.workspace.Workspace;
import com.fr.workspace.connect.WorkspaceConnection;

/**
 * 本地资源直接读取的实现
 */
class SimpleWorkspace implements Workspace {

    private final String baseDir;

    SimpleWorkspace(String baseDir) {
        // The blank check runs only when assertions are enabled.
        assert StringUtils.isNotBlank(baseDir);
        this.baseDir = baseDir;
    }

    @Override
    public void close() {

    }

    @Override
    public String getPath() {
        return baseDir;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public boolean isWarDeploy() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public boolean isCluster() {
        return false;
    }

    @Override
    public WorkspaceConnection getConnection() {
        // A local workspace has no connection, so callers get null.
        return null;
    }

    @Override
    public <T> T get(Class<T> clazz) {
        return SimpleWork.get(clazz);
    }
}
