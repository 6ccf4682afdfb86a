package com.fr.workspace.engine.channel.http;

/**
 * Gives the HTTP processor of remote workspaces.
 */
public class WorkspaceHttpContext {

    public static WorkspaceHttpProcessor getProcessor() {
        return new FineWorkspaceHttpProcessor();
    }
}
