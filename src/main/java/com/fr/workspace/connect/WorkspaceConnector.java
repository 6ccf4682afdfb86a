package com.fr.workspace.connect;

import com.fr.workspace.Workspace;

/**
 * Opens workspaces on other servers.
 */
public interface WorkspaceConnector {

    /**
     * Whether the server grants remote design and signs the user in.
     */
    boolean testConnection(WorkspaceConnectionInfo connectionInfo) throws Exception;

    /**
     * The server's workspace, reached through RPC proxies.
     */
    Workspace connect(WorkspaceConnectionInfo connectionInfo) throws Exception;
}
