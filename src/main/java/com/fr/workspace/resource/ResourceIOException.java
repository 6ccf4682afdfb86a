package com.fr.workspace.resource;

/**
 * A resource could not be read or written.
 */
public class ResourceIOException extends RuntimeException {

    public ResourceIOException(Throwable cause) {
        super(cause);
    }

    public ResourceIOException(String message) {
        super(message);
    }

    public ResourceIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
