/*
 * Local workspace rooted at a directory path. Lookups by type go through an inner pool that reads
 * the FineObjectPool local map on every call, so entries the activator adds or removes after
 * construction are seen at once. Each instance gets its own random-id connection, yet equality and
 * hash depend only on the path, so two instances for the same path compare equal while holding
 * different connections.
 */
package com.fr.workspace.engine;

import com.fr.cluster.ClusterBridge;
import com.fr.locale.InterProviderFactory;
import com.fr.stable.AssistUtils;
import com.fr.stable.StringUtils;
import com.fr.workspace.Workspace;
import com.fr.workspace.connect.WorkspaceConnection;
import com.fr.workspace.engine.base.FineObjectPool;
import com.fr.workspace.pool.WorkObjectPool;

public class FineWorkspace implements Workspace {

    private final String path;
    private final WorkObjectPool pool;
    private final WorkspaceConnection connection;

    FineWorkspace(String path) {
        this.connection = new WorkspaceConnection();

        // Only enforced when assertions are enabled.
        assert StringUtils.isNotBlank(path);
        this.path = path;
        this.pool = new WorkObjectPool() {
            @Override
            public <T> T get(Class<T> type) {
                // Reads only the local pool, so an object registered with the Server type is never
                // returned here.
                return (T) FineObjectPool.getInstance().getLocalPool().get(type);
            }

            @Override
            public void close() {
            }
        };
    }


    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getDescription() {
        return InterProviderFactory.getProvider().getLocText("Fine-Core_Engine_Local_Workspace");
    }

    @Override
    public <T> T get(Class<T> type) {
        return pool.get(type);
    }

    @Override
    public void close() {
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

    /**
     * The only flag here not fixed: it asks ClusterBridge on each call.
     */
    @Override
    public boolean isCluster() {
        return ClusterBridge.isClusterMode();
    }

    @Override
    public WorkspaceConnection getConnection() {
        return this.connection;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FineWorkspace) && AssistUtils.equals(((FineWorkspace) o).path, this.path);
    }
}
