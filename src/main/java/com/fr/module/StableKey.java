package com.fr.module;

/**
 * Key of values that modules contribute for other modules to read; T is the type of the values.
 */
public interface StableKey<T> {
}
