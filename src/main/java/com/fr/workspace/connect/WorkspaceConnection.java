/*
 * Serializable identity of one workspace connection, made of an id, a user name and a token. The
 * no-argument form builds a random UUID id with an empty user name and token. Equality compares
 * all three fields while hashCode uses only the id, which stays consistent because equal
 * connections share an id.
 */
package com.fr.workspace.connect;

import com.fr.stable.AssistUtils;
import com.fr.stable.StringUtils;
import com.fr.stable.core.UUID;

import java.io.Serializable;

public class WorkspaceConnection implements Serializable {

    private final String id;
    private final String userName;
    private final String token;

    public WorkspaceConnection(String id, String userName, String token) {
        // Checked only when assertions are enabled; otherwise any id is accepted.
        assert StringUtils.isNotEmpty(id);
        this.userName = userName;
        this.id = id;
        this.token = token;
    }

    public WorkspaceConnection() {
        this(UUID.randomUUID().toString(), "", "");
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public int hashCode() {
        return id.hashCode();
    }

    public boolean equals(Object obj) {
        if (obj instanceof WorkspaceConnection) {
            return AssistUtils.equals(this.id, ((WorkspaceConnection)obj).id)
                    && AssistUtils.equals(this.userName, ((WorkspaceConnection)obj).userName)
                    && AssistUtils.equals(this.token, ((WorkspaceConnection)obj).token);
        }

        return false;
    }

    /**
     * A user "admin" with id "u1" prints as "admin@u1"; the token is left out.
     */
    public String toString(){
        return userName + "@" + id;
    }
}
