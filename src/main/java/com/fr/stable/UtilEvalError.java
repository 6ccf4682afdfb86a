package com.fr.stable;

/**
 * Failure while evaluating a formula expression.
 */
public class UtilEvalError extends Exception {

    public UtilEvalError(String message) {
        super(message);
    }
}
