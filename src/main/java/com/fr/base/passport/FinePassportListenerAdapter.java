package com.fr.base.passport;

/**
 * Hears sign-ins and sign-outs of the forum and market account; override what is needed.
 */
public class FinePassportListenerAdapter {

    public void onLoginSuccess() {
    }

    public void onLogout() {
    }
}
