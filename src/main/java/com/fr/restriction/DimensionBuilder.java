package com.fr.restriction;

/**
 * Builds the dimensions of T that a restriction dealer checks.
 */
public interface DimensionBuilder<T> {
}
