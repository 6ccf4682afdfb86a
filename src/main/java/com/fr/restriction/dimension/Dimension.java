package com.fr.restriction.dimension;

/**
 * One measured aspect of T that a restriction dealer checks.
 */
public interface Dimension<T> {
}
