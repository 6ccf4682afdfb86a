package com.fr.types;

/**
 * Gives a value when asked.
 */
public interface ValueGetter<T> {

    T getValue();
}
