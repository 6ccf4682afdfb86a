package com.fr.workspace.engine.client;

import com.fr.workspace.connect.WorkspaceConnector;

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
}
