package com.fr.workspace;

/**
 * Builds the workspace for a path.
 */
public interface WorkspaceFactory {

    Workspace build(String path);
}
