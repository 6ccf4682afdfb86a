package com.fr.io.base.exception;

/**
 * A file lock could not be taken.
 */
public class LockException extends Exception {

    public LockException(String message) {
        super(message);
    }
}
