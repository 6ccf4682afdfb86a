package com.fr.compatible;

/**
 * Gives the object of type T that suits the running JDK.
 */
public interface AutoJDKMatchedUnit<T> {

    T get();

    /**
     * The object that suits the running JDK for the given one.
     */
    T get(Object obj);
}
