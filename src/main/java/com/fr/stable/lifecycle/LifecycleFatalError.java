package com.fr.stable.lifecycle;

/**
 * Thrown when a part of the program cannot start and the program cannot go on without it.
 */
public class LifecycleFatalError extends Error {

    public LifecycleFatalError(String message) {
        super(message);
    }

    public LifecycleFatalError(String message, ErrorType type) {
        super(type + ": " + message);
    }
}
