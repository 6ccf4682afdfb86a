package com.fr.store.access;

/**
 * Hands a resource of the state server to a callback.
 */
public interface ResourceHolder {

    Object getResource();
}
