/*
 * Checks and opens remote design connections over HTTP. Both methods use a short-lived
 * FunctionalHttpRequest, whose connector is released in a finally block even when a call throws.
 * create then builds a separate, long-lived connector for the channel it returns.
 */
package com.fr.workspace.engine.channel;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.AssistUtils;
import com.fr.stable.StringUtils;
import com.fr.workspace.WorkContext;
import com.fr.workspace.connect.WorkspaceConnection;
import com.fr.workspace.connect.WorkspaceConnectionInfo;
import com.fr.workspace.engine.channel.http.FunctionalHttpRequest;
import com.fr.workspace.engine.channel.http.HttpWorkspaceChannel;
import com.fr.workspace.engine.channel.http.WorkspaceHttpConnector;

import java.util.UUID;

/**
 * 创建远程设计通道
 */
public abstract class WorkspaceChannelFactory {

    /**
     * 测试远程连接：校验功能点，再获取用户token确认账号信息是否正确
     */
    public static boolean testConnection(WorkspaceConnectionInfo connectionInfo) throws Exception {
        // The probe connector allows at most 2 pooled connections. validateVT runs first, so a
        // license rejection surfaces before any credentials are sent.
        FunctionalHttpRequest request = new FunctionalHttpRequest(connectionInfo);
        try {
            request.validateVT();
            // getToken already throws on an empty token, so this returns true whenever getToken
            // returns normally.
            return StringUtils.isNotEmpty(request.getToken(connectionInfo));
        } finally {
            request.release();
        }
    }

    /**
     * 创建远程设计通道
     */
    public static WorkspaceChannel create(WorkspaceConnectionInfo connectionInfo) throws Exception {
        FunctionalHttpRequest request = new FunctionalHttpRequest(connectionInfo);
        String token;
        String serverVersion;
        try {
            // Token and version are read before release, because the probe connector is needed
            // only for these two calls.
            token = request.getToken(connectionInfo);
            serverVersion = request.getServerVersion();
        } finally {
            request.release();
        }
        // A version mismatch only logs a warning; the channel is still created.
        if (!AssistUtils.equals(WorkContext.getVersion(), serverVersion)) {
            FineLoggerFactory.getLogger().warn(
                    "Connect failed. The server version is {}, while designer version is {}",
                    serverVersion,
                    WorkContext.getVersion());
        }
        // Each channel gets a fresh random UUID as its connection id, and a connector whose pool
        // allows up to 50 connections in total.
        return new HttpWorkspaceChannel(
                new WorkspaceHttpConnector(connectionInfo.getUrl(), connectionInfo.getCertPath(), connectionInfo.getCertSecretKey(), 50),
                new WorkspaceConnection(
                        UUID.randomUUID().toString(),
                        connectionInfo.getUserName(),
                        token
                ));
    }
}
