package com.fr.stub.signin;

import com.fr.store.StateHubManager;
import com.fr.store.StateHubService;
import com.fr.workspace.server.RemoteDesignUserSystem;

import java.util.UUID;

/**
 * STAND-IN for the user system that decides who may design remotely; that system is not part of
 * this program and is not rebuilt. This stand-in signs in any non-empty user name with any
 * non-empty password, refuses empty ones, and keeps the tokens it gave out in the program's state
 * hub, so that every node of a cluster knows them.
 */
public class SignInStandIn implements RemoteDesignUserSystem {

    @Override
    public String signIn(String userName, String password) {
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            return "";
        }
        String token = UUID.randomUUID().toString();
        try {
            tokens().put(token, userName);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return token;
    }

    @Override
    public boolean isSignedIn(String userName, String token) {
        try {
            return userName != null && userName.equals(tokens().get(token));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static StateHubService tokens() {
        return StateHubManager.applyForService("remote-design-token");
    }
}
