package com.fr.store.access;

/**
 * Work done with a resource of the state server, such as a connection.
 */
public interface AccessActionCallback<T> {

    T doInServer(ResourceHolder holder);
}
