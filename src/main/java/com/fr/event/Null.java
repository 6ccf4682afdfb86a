package com.fr.event;

/**
 * The parameter type of events fired without a parameter.
 */
public final class Null {

    private Null() {
    }
}
