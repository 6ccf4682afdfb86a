package com.fr.task.chain;

/**
 * An action of a chain failed; the chain goes on with the next action.
 */
public class ActionException extends Exception {

    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
