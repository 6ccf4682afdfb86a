/*
 * Declares a heartbeat for a workspace: start and stop it, report its interval, and beat or close
 * on a given connection.
 */
package com.fr.workspace.engine.client.heartbeart;

import com.fr.workspace.base.WorkspaceAPI;
import com.fr.workspace.connect.WorkspaceConnection;

@WorkspaceAPI
public interface WorkspaceHeartbeat {
    void start();

    void stop();

    int getInterval();

    void beat(WorkspaceConnection connection);

    void close(WorkspaceConnection connection);
}
