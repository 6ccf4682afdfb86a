/*
 * Immutable value holding what a client needs to reach a remote workspace: a URL, a user name and
 * password, and a certificate path with its secret key. Equality and hash both cover all five
 * fields through AssistUtils, so two infos built from the same settings match and can serve as map
 * keys.
 */
package com.fr.workspace.connect;

import com.fr.stable.AssistUtils;

import java.io.Serializable;

public class WorkspaceConnectionInfo implements Cloneable, Serializable {

    private final String url;
    private final String userName;
    private final String password;
    private final String certPath;
    private final String certSecretKey;

    public WorkspaceConnectionInfo(String url, String userName, String password, String certPath, String certSecretKey) {
        this.url = url;
        this.userName = userName;
        this.password = password;
        this.certPath = certPath;
        this.certSecretKey = certSecretKey;
    }

    public String getUrl() {
        return url;
    }

	public String getUserName() {
		return userName;
	}

    public String getPassword() {
        return password;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getCertSecretKey() {
        return certSecretKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        WorkspaceConnectionInfo that = (WorkspaceConnectionInfo) o;
        return AssistUtils.equals(url, that.url)
                && AssistUtils.equals(userName, that.userName)
                && AssistUtils.equals(password, that.password)
                && AssistUtils.equals(certPath, that.certPath)
                && AssistUtils.equals(certSecretKey, that.certSecretKey);
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(url, userName, password, certPath, certSecretKey);
    }

    /**
     * Covariant return spares callers a cast; Object.clone makes a shallow copy, which is enough
     * because every field is a final String.
     */
    @Override
    protected WorkspaceConnectionInfo clone() throws CloneNotSupportedException {
        return (WorkspaceConnectionInfo) super.clone();
    }
}
