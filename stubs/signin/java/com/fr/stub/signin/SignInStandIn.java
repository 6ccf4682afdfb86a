package com.fr.stub.signin;

import com.fr.workspace.server.RemoteDesignUserSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the user system that decides who may design remotely; that system is not part of
 * this program and is not rebuilt. This stand-in signs in any non-empty user name with any
 * non-empty password, refuses empty ones, and remembers the tokens it gave out in memory.
 */
public class SignInStandIn implements RemoteDesignUserSystem {

    private final Map<String, String> users = new ConcurrentHashMap<String, String>();

    @Override
    public String signIn(String userName, String password) {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return "";
        }
        String token = UUID.randomUUID().toString();
        users.put(token, userName);
        return token;
    }

    @Override
    public boolean isSignedIn(String userName, String token) {
        return userName != null && userName.equals(users.get(token));
    }
}
