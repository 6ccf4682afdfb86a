package com.fr.io.base.exception;

/**
 * A repository cannot be applied, for one because it is not installed.
 */
public class RepositoryException extends Exception {

    public RepositoryException(String message) {
        super(message);
    }
}
