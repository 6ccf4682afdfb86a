package com.fr.store;

/**
 * Something that holds resources or cached data and can let them go.
 */
public interface CleanCapable {

    void clean();
}
