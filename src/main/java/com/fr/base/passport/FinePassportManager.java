package com.fr.base.passport;

/**
 * Stand-in for the sign-in service of the product's forum and market account (FinePassport).
 * The service's host is not part of this program, so this stand-in never signs anyone in: a
 * stored account is not checked, nothing is stored, and its listeners are never told of a sign-in
 * or sign-out.
 */
public class FinePassportManager {

    private static final FinePassportManager INSTANCE = new FinePassportManager();

    public static FinePassportManager getInstance() {
        return INSTANCE;
    }

    private FinePassportManager() {
    }

    public void addPassportListener(FinePassportListenerAdapter listener) {
    }

    /**
     * Would sign the stored account in; without the service nobody is signed in.
     */
    public void checkStoredPassport(String username, String password) {
    }

    public void storePassport(String username, String password) {
    }
}
