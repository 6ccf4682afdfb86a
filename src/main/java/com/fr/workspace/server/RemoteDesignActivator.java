package com.fr.workspace.server;

import com.fr.base.operator.common.CommonOperator;
import com.fr.config.dao.CommitHelper;
import com.fr.config.dao.DataFetcher;
import com.fr.config.server.ServerCommit;
import com.fr.config.server.ServerDataFetcher;
import com.fr.env.operator.CommonOperatorImpl;
import com.fr.log.FineLoggerFactory;
import com.fr.module.Activator;
import com.fr.module.extension.Prepare;
import com.fr.startup.ServerStartupKey;
import com.fr.web.socketio.ConnectHolder;
import com.fr.web.socketio.ConnectKey;
import com.fr.workspace.base.WorkspaceConstants;
import com.fr.workspace.base.WorkspaceKey;
import com.fr.workspace.engine.base.FineObjectPool;
import com.fr.workspace.engine.client.heartbeart.WorkspaceHeartbeat;
import com.fr.workspace.engine.resource.FineWorkResource;
import com.fr.workspace.pool.WorkRPCRegister;
import com.fr.workspace.pool.WorkRPCType;
import com.fr.workspace.resource.WorkResource;

/**
 * Serves remote designers: offers the workspace's files, the configuration store and the
 * designer operations to them, adds the /remote/design controller to the dispatcher and the
 * /workspace namespace to the socket server, and runs the heartbeat that expires silent connections.
 */
public class RemoteDesignActivator extends Activator implements Prepare {

    @Override
    public void prepare() {
        addMutable(WorkspaceKey.RPC,
                WorkRPCRegister.wrap(WorkRPCType.Server, WorkResource.class, FineWorkResource.getInstance()),
                WorkRPCRegister.wrap(WorkRPCType.Server, DataFetcher.class, new ServerDataFetcher()),
                WorkRPCRegister.wrap(WorkRPCType.Server, CommitHelper.class, new ServerCommit()),
                WorkRPCRegister.wrap(CommonOperator.class, new CommonOperatorImpl()));
        addMutable(ServerStartupKey.SPRING_SCAN_PATH, RemoteDesignActivator.class.getPackage().getName());
        // the namespace to which ServerCommit tells designers of each commit
        addMutable(ConnectKey.KEY, new ConnectHolder(WorkspaceConstants.WS_NAMESPACE,
                client -> FineLoggerFactory.getLogger().info("Designer at {} listens for configuration commits", client.getRemoteAddress())));
    }

    @Override
    public void start() {
        heartbeat().start();
    }

    @Override
    public void stop() {
        heartbeat().stop();
    }

    private static WorkspaceHeartbeat heartbeat() {
        return (WorkspaceHeartbeat) FineObjectPool.getInstance().getServerPool().get(WorkspaceHeartbeat.class);
    }
}
