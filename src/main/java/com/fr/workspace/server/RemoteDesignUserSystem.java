package com.fr.workspace.server;

/**
 * The user system that decides who may design on this server remotely. It is not part of this
 * program: the one on the class path is found through {@link java.util.ServiceLoader}, and
 * without one nobody signs in.
 */
public interface RemoteDesignUserSystem {

    /**
     * A token for the user, or an empty one when the user may not sign in.
     */
    String signIn(String userName, String password);

    /**
     * Whether the token is one the user signed in with.
     */
    boolean isSignedIn(String userName, String token);
}
