package com.fr.module;

/**
 * A key known by its identity.
 */
public class BaseStableKey<T> implements StableKey<T> {
}
