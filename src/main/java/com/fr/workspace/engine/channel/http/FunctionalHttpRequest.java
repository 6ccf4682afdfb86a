/*
 * Wraps one short-lived connector, capped at 2 pooled connections, for the plain calls made before
 * a channel exists: license check, token, server version and socket.io port. Each call reads the
 * "data" or "errorCode" field of a JSON response, and release must follow to close the pool.
 */
package com.fr.workspace.engine.channel.http;

import com.fr.general.ComparatorUtils;
import com.fr.json.JSONObject;
import com.fr.license.exception.RegistEditionException;
import com.fr.license.function.VT4FR;
import com.fr.stable.StringUtils;
import com.fr.workspace.connect.WorkspaceConnectionInfo;
import com.fr.workspace.engine.exception.WorkspaceAuthException;

import java.util.HashMap;
import java.util.Map;

public class FunctionalHttpRequest {

    private WorkspaceHttpConnector connector;

    public FunctionalHttpRequest(WorkspaceConnectionInfo connectionInfo) throws Exception {
        this.connector = new WorkspaceHttpConnector(
                connectionInfo.getUrl(),
                connectionInfo.getCertPath(),
                connectionInfo.getCertSecretKey(),
                2
        );
    }

    public String getToken(WorkspaceConnectionInfo connectionInfo) throws WorkspaceAuthException {
        Map<String, String> parameters = new HashMap<>();
        String userName = connectionInfo.getUserName();
        String password = connectionInfo.getPassword();
        parameters.put("username", userName);
        parameters.put("password", password);
        // Transport failures surface from the connector as WorkspaceConnectionException. Only an
        // answered request with an empty token reaches the check below.
        String token = connector.get("/token", parameters).getString("data");
        if (StringUtils.isEmpty(token)) {
            throw new WorkspaceAuthException();
        }
        return token;
    }

    public String getServerVersion() {
        return connector.get("/version").getString("data");
    }

    public int getSocketIOPort() {
        // parseInt throws NumberFormatException if "data" is not a whole number.
        return Integer.parseInt(connector.get("/socketio").getString("data"));
    }

    public void validateVT() {
        JSONObject responseJSON = connector.get("/vt");
        // Only this one error code is acted on; any other response returns normally.
        if (ComparatorUtils.equals("11100016", responseJSON.get("errorCode"))) {
            throw new RegistEditionException(VT4FR.RemoteDesign);
        }
    }

    public void release() {
        if (connector != null) {
            connector.close();
        }
    }
}
