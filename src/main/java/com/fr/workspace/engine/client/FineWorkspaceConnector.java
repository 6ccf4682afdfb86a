/*
 * Opens remote workspaces through one shared instance. Both methods hand the connection info to
 * WorkspaceChannelFactory: testConnection only checks the server, and connect opens a channel that
 * a new RemoteWorkspace wraps.
 */
package com.fr.workspace.engine.client;

import com.fr.workspace.Workspace;
import com.fr.workspace.connect.WorkspaceConnectionInfo;
import com.fr.workspace.connect.WorkspaceConnector;
import com.fr.workspace.engine.channel.WorkspaceChannelFactory;

/**
 * Connects to workspaces on other servers.
 */
public class FineWorkspaceConnector implements WorkspaceConnector {

    private static final FineWorkspaceConnector INSTANCE = new FineWorkspaceConnector();

    public static FineWorkspaceConnector getInstance() {
        return INSTANCE;
    }

    private FineWorkspaceConnector() {
    }

    @Override
    public boolean testConnection(WorkspaceConnectionInfo connectionInfo) throws Exception {
        return WorkspaceChannelFactory.testConnection(connectionInfo);
    }

    @Override
    public Workspace connect(WorkspaceConnectionInfo connectionInfo) throws Exception {
        // Each call opens a fresh channel and workspace; if the channel cannot be made, no
        // RemoteWorkspace is built.
        return new RemoteWorkspace(connectionInfo, WorkspaceChannelFactory.create(connectionInfo));
    }
}
