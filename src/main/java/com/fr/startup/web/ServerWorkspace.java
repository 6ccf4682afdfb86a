/*
 * Builds the server's root local workspace from the servlet context and passes most queries to a
 * workspace made by the WorkContext factory. When WebUtils resolves a WEB-INF path, that path is
 * used. Otherwise the deployment counts as a WAR: the first line of WEB-INF/resources/warpath.xml
 * names a folder, "webroot" by default, which is joined to the product env home. The resolved path
 * is both what the factory receives and the workspace's identity for equals and hashCode.
 */
package com.fr.startup.web;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.AssistUtils;
import com.fr.stable.ProductConstants;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.web.utils.WebUtils;
import com.fr.workspace.WorkContext;
import com.fr.workspace.Workspace;
import com.fr.workspace.connect.WorkspaceConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletContext;

/**
 * ServerWorkspace
 * 服务器工作空间
 *
 */
public class ServerWorkspace implements Workspace {

    private static final String WAR_PATH_XML = "warpath.xml";

    public static ServerWorkspace build(ServletContext context) {
        boolean warDeploy = false;
        String webHome = WebUtils.getWebINFPath(context);
        // An empty WEB-INF path means the web app has no directory on disk, which is why this
        // branch sets warDeploy.
        if (StringUtils.isEmpty(webHome)) {
            warDeploy = true;
            String warPath = "webroot";
            BufferedReader reader = null;
            try {
                InputStream inputStream = context.getResourceAsStream(StableUtils.pathJoin("/", "WEB-INF", "resources", WAR_PATH_XML));
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    // Only the first line of the file is used as the folder name.
                    warPath = reader.readLine();
                }
            } catch (Exception e) {
                // On a read failure, warPath keeps the "webroot" default and building continues.
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        FineLoggerFactory.getLogger().error(e.getMessage(), e);
                    }
                }
            }
            webHome = StableUtils.pathJoin(ProductConstants.getEnvHome(), warPath);
        }
        Workspace workspace = WorkContext.getFactory().build(webHome);
        return new ServerWorkspace(workspace, webHome, warDeploy);
    }

    private final Workspace local;
    private final String path;
    private final boolean warDeploy;

    private ServerWorkspace(Workspace local, String path, boolean warDeploy) {
        this.local = local;
        this.path = path;
        this.warDeploy = warDeploy;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getDescription() {
        return local.getDescription();
    }

    @Override
    public boolean isWarDeploy() {
        return warDeploy;
    }

    @Override
    public boolean isLocal() {
        // Always reports local and root, whatever the delegate workspace says.
        return true;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public boolean isCluster() {
        return local.isCluster();
    }

    @Override
    public WorkspaceConnection getConnection() {
        return local.getConnection();
    }

    @Override
    public <T> T get(Class<T> type) {
        return local.get(type);
    }

    /**
     * Closing does nothing here, and the delegate workspace is not closed by this call.
     */
    @Override
    public void close() {

    }

    @Override
    public int hashCode() {
        // Identity rests only on the path, so two instances built from the same resolved path are
        // equal even with different delegates.
        return this.path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ServerWorkspace && AssistUtils.equals(((ServerWorkspace) o).path, this.path);
    }
}
