package com.fr.startup.activators;

import com.fr.module.Activator;
import com.fr.startup.web.ServerWorkspace;
import com.fr.workspace.WorkContext;
import com.fr.workspace.empty.EmptyWorkspace;

import javax.servlet.ServletContext;

/**
 * Makes the web application's workspace the current one while the server runs.
 */
public class ServerWorkspaceActivator extends Activator {

    @Override
    public void start() {
        WorkContext.setCurrent(ServerWorkspace.build(findSingleton(ServletContext.class)));
    }

    @Override
    public void stop() {
        WorkContext.setCurrent(EmptyWorkspace.getInstance());
    }
}
