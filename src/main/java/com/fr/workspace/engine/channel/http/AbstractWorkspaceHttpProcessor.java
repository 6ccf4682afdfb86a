package com.fr.workspace.engine.channel.http;

/**
 * Base of the HTTP processors, the one of the program and those a plug-in gives.
 */
public abstract class AbstractWorkspaceHttpProcessor implements WorkspaceHttpProcessor {
}
