package com.fr.workspace.engine.channel;

import com.fr.workspace.connect.WorkspaceConnection;

/**
 * The line to a remote workspace: sends one serialised call and gives back the serialised answer.
 */
public interface WorkspaceChannel {

    byte[] send(byte[] data);

    WorkspaceConnection getConnection();

    void close();
}
