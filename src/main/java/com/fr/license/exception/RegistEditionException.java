package com.fr.license.exception;

import com.fr.license.function.VT4FR;

/**
 * Thrown when the registered licence does not grant a function the caller needs.
 */
public class RegistEditionException extends RuntimeException {

    private final VT4FR function;

    public RegistEditionException(VT4FR function) {
        super("The licence does not grant " + function);
        this.function = function;
    }

    public VT4FR getFunction() {
        return function;
    }
}
