/*
 * Predicate that decides whether a single value is accepted.
 */
package com.fr.stable;

public interface Filter<T> {

    boolean accept(T t);
}
