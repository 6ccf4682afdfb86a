package com.fr.web.core;

import com.fr.stable.web.WebContextProvider;

import java.io.Serializable;

/**
 * The web request context a session was opened in.
 */
public class WebContext implements WebContextProvider, Serializable {

    private final String address;

    public WebContext(String address) {
        this.address = address;
    }

    @Override
    public String getAddress() {
        return address;
    }
}
