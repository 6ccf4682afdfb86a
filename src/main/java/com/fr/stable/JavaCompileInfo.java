package com.fr.stable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What compiling a Java source gave: its error messages, none when it compiled.
 */
public class JavaCompileInfo implements Serializable {

    private final List<String> errors = new ArrayList<String>();

    public void addError(String error) {
        errors.add(error);
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean isCompileSuccess() {
        return errors.isEmpty();
    }
}
