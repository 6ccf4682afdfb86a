package com.fr.store;

/**
 * Removes the states whose time has run out.
 */
public interface StateProcessor {

    void removeExpireState();
}
