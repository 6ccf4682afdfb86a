package com.fr.workspace;

import com.fr.workspace.connect.WorkspaceConnection;
import com.fr.workspace.pool.WorkObjectPool;

/**
 * A place the program works in: its path and the services it hands out through get.
 */
public interface Workspace extends WorkObjectPool {

    String getPath();

    String getDescription();

    boolean isWarDeploy();

    boolean isLocal();

    boolean isRoot();

    boolean isCluster();

    WorkspaceConnection getConnection();
}
