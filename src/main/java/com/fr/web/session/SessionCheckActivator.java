package com.fr.web.session;

import com.fr.module.Activator;
import com.fr.web.core.SessionPoolManager;

/**
 * Runs the session timeout check while the server runs.
 */
public class SessionCheckActivator extends Activator {

    @Override
    public void start() {
        SessionPoolManager.start();
    }

    @Override
    public void stop() {
        SessionPoolManager.stop();
    }
}
