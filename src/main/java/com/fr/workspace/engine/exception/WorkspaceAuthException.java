package com.fr.workspace.engine.exception;

/**
 * The remote server signed no one in with the given user name and password.
 */
public class WorkspaceAuthException extends Exception {

    public WorkspaceAuthException() {
        super("remote design authentication failure");
    }
}
