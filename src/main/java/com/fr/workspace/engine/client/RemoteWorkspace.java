package com.fr.workspace.engine.client;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.config.RemoteConfigEvent;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.workspace.Workspace;
import com.fr.workspace.base.WorkspaceConstants;
import com.fr.workspace.connect.WorkspaceConnection;
import com.fr.workspace.connect.WorkspaceConnectionInfo;
import com.fr.workspace.engine.channel.WorkspaceChannel;
import com.fr.workspace.engine.channel.http.FunctionalHttpRequest;
import com.fr.workspace.engine.client.heartbeart.WorkspaceHeartbeat;
import com.fr.workspace.engine.rpc.WorkspaceProxyPool;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A workspace on another server: what get gives are RPC proxies of the server's objects. While
 * it is open, it beats the server's heartbeat on the interval the server names, and hears of each
 * configuration commit on the server through the /workspace namespace of the server's socket
 * server, so that its copy of the table is dropped, or refused at commit while it is being edited.
 */
public class RemoteWorkspace implements Workspace {

    private final WorkspaceConnectionInfo connectionInfo;
    private final WorkspaceConnection connection;
    private final WorkspaceProxyPool pool;
    private final ScheduledExecutorService heartbeat;
    private final Socket socket;

    RemoteWorkspace(WorkspaceConnectionInfo connectionInfo, WorkspaceChannel channel) throws Exception {
        this.connectionInfo = connectionInfo;
        this.connection = channel.getConnection();
        this.pool = new WorkspaceProxyPool(channel);
        this.socket = listenToCommits(connectionInfo);
        final WorkspaceHeartbeat beats = pool.get(WorkspaceHeartbeat.class);
        int interval = beats.getInterval();
        this.heartbeat = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("RemoteWorkspaceHeartbeat"));
        this.heartbeat.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                try {
                    beats.beat(connection);
                } catch (Throwable e) {
                    FineLoggerFactory.getLogger().warn("Heartbeat to {} failed: {}", connectionInfo.getUrl(), e.getMessage());
                }
            }
        }, 0, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Connects to the server's socket server on the port /socketio names, and waits up to 10 s for
     * it, so that no commit made after the connection goes unheard.
     */
    private static Socket listenToCommits(WorkspaceConnectionInfo connectionInfo) throws Exception {
        FunctionalHttpRequest request = new FunctionalHttpRequest(connectionInfo);
        int port;
        try {
            port = request.getSocketIOPort();
        } finally {
            request.release();
        }
        URL url = new URL(connectionInfo.getUrl());
        Socket socket = IO.socket(new URI(url.getProtocol(), null, url.getHost(), port, WorkspaceConstants.WS_NAMESPACE, null, null));
        CountDownLatch connected = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, args -> connected.countDown());
        socket.on(WorkspaceConstants.CONFIG_MODIFY, args -> EventDispatcher.fire(RemoteConfigEvent.EDIT, (String) args[0]));
        socket.connect();
        if (!connected.await(10, TimeUnit.SECONDS)) {
            FineLoggerFactory.getLogger().warn("Socket server of {} not reached yet: commits made meanwhile are not heard", connectionInfo.getUrl());
        }
        return socket;
    }

    @Override
    public String getPath() {
        return connectionInfo.getUrl();
    }

    @Override
    public String getDescription() {
        return connection.getUserName() + "@" + connectionInfo.getUrl();
    }

    @Override
    public boolean isWarDeploy() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public boolean isRoot() {
        return false;
    }

    @Override
    public boolean isCluster() {
        return false;
    }

    @Override
    public WorkspaceConnection getConnection() {
        return connection;
    }

    @Override
    public <T> T get(Class<T> type) {
        return pool.get(type);
    }

    /**
     * Stops the beats and the socket, tells the server the connection ends and closes the channel.
     */
    @Override
    public void close() {
        heartbeat.shutdownNow();
        socket.close();
        try {
            pool.get(WorkspaceHeartbeat.class).close(connection);
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().warn(e.getMessage());
        }
        pool.close();
    }
}
