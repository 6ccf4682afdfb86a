package com.fr.workspace.resource;

/**
 * A resource could not be read or written.
 */
public class ResourceIOException extends RuntimeException {

    public ResourceIOException(Throwable cause) {
        super(cause);
    }
}
