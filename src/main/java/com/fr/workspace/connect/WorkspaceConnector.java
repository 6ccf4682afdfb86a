package com.fr.workspace.connect;

/**
 * Opens workspaces on other servers. The remote design job gives it its members.
 */
public interface WorkspaceConnector {
}
