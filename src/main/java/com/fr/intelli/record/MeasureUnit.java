package com.fr.intelli.record;

/**
 * How the calls of an object are measured.
 */
public enum MeasureUnit {
    IGNORE
}
