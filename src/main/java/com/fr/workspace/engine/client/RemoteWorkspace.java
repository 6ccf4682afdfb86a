package com.fr.workspace.engine.client;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.log.FineLoggerFactory;
import com.fr.workspace.Workspace;
import com.fr.workspace.connect.WorkspaceConnection;
import com.fr.workspace.connect.WorkspaceConnectionInfo;
import com.fr.workspace.engine.channel.WorkspaceChannel;
import com.fr.workspace.engine.client.heartbeart.WorkspaceHeartbeat;
import com.fr.workspace.engine.rpc.WorkspaceProxyPool;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A workspace on another server: what get gives are RPC proxies of the server's objects. While
 * it is open, it beats the server's heartbeat on the interval the server names.
 */
public class RemoteWorkspace implements Workspace {

    private final WorkspaceConnectionInfo connectionInfo;
    private final WorkspaceConnection connection;
    private final WorkspaceProxyPool pool;
    private final ScheduledExecutorService heartbeat;

    RemoteWorkspace(WorkspaceConnectionInfo connectionInfo, WorkspaceChannel channel) {
        this.connectionInfo = connectionInfo;
        this.connection = channel.getConnection();
        this.pool = new WorkspaceProxyPool(channel);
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
     * Stops the beats, tells the server the connection ends and closes the channel.
     */
    @Override
    public void close() {
        heartbeat.shutdownNow();
        try {
            pool.get(WorkspaceHeartbeat.class).close(connection);
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().warn(e.getMessage());
        }
        pool.close();
    }
}
