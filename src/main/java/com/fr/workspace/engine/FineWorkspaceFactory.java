/*
 * Builds a new FineWorkspace for each path it is given, with no caching per path; the private
 * constructor keeps this to one shared instance.
 */
package com.fr.workspace.engine;

import com.fr.workspace.Workspace;
import com.fr.workspace.WorkspaceFactory;

/**
 * Builds local workspaces.
 */
public class FineWorkspaceFactory implements WorkspaceFactory {

    private static final FineWorkspaceFactory INSTANCE = new FineWorkspaceFactory();

    public static FineWorkspaceFactory getInstance() {
        return INSTANCE;
    }

    private FineWorkspaceFactory() {
    }

    @Override
    public Workspace build(String path) {
        return new FineWorkspace(path);
    }
}
