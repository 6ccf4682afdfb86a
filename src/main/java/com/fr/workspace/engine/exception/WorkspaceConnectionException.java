package com.fr.workspace.engine.exception;

/**
 * The remote server could not be reached or gave no usable answer.
 */
public class WorkspaceConnectionException extends RuntimeException {

    public WorkspaceConnectionException(String message) {
        super(message);
    }

    public WorkspaceConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
