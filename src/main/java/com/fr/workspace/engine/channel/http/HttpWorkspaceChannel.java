package com.fr.workspace.engine.channel.http;

import com.fr.workspace.connect.WorkspaceConnection;
import com.fr.workspace.engine.channel.WorkspaceChannel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Sends calls to the server's channel over HTTP. Each request body starts with the connection's
 * id, user name and token, so that the server can check the caller; the call follows.
 */
public class HttpWorkspaceChannel implements WorkspaceChannel {

    private final WorkspaceHttpConnector connector;
    private final WorkspaceConnection connection;

    public HttpWorkspaceChannel(WorkspaceHttpConnector connector, WorkspaceConnection connection) {
        this.connector = connector;
        this.connection = connection;
    }

    @Override
    public byte[] send(byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream(data.length + 128);
        try {
            DataOutputStream out = new DataOutputStream(body);
            out.writeUTF(connection.getId());
            out.writeUTF(String.valueOf(connection.getUserName()));
            out.writeUTF(String.valueOf(connection.getToken()));
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return connector.request(body.toByteArray());
    }

    @Override
    public WorkspaceConnection getConnection() {
        return connection;
    }

    @Override
    public void close() {
        connector.close();
    }
}
