package com.fr.stable.web;

/**
 * The web request context a session was opened in.
 */
public interface WebContextProvider {

    /**
     * The remote address of the client.
     */
    String getAddress();
}
