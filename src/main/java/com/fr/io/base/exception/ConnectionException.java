package com.fr.io.base.exception;

/**
 * The host of a repository cannot be reached.
 */
public class ConnectionException extends RuntimeException {

    public ConnectionException() {
    }

    public ConnectionException(String message) {
        super(message);
    }
}
