/*
 * Singleton workspace that reports itself as local, root, non-cluster and not war-deployed, takes
 * its path from the JVM working directory, and has no description or connection. Objects
 * registered by class go into a private map that get reads back.
 */
package com.fr.workspace.empty;

import com.fr.workspace.Workspace;
import com.fr.workspace.connect.WorkspaceConnection;

import java.util.HashMap;
import java.util.Map;

public class EmptyWorkspace implements Workspace {
    private static EmptyWorkspace INSTANCE = new EmptyWorkspace();

    /**
     * Keyed by exact class, so get on a supertype does not find an object registered under a
     * subtype.
     */
    private final Map<Class<?>, Object> workObjectPool = new HashMap<Class<?>, Object>();

    public static EmptyWorkspace getInstance() {
        return INSTANCE;
    }

    private EmptyWorkspace() {
    }

    @Override
    public String getPath() {
        return System.getProperty("user.dir");
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean isWarDeploy() {
        return false;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isRoot() {
        return true;
    }

    @Override
    public boolean isCluster() {
        return false;
    }

    @Override
    public WorkspaceConnection getConnection() {
        return null;
    }

    @Override
    public <T> T get(Class<T> type) {
        // Unchecked cast: returns null for an unregistered type, and an object stored by register
        // under the wrong class only fails with ClassCastException at the caller.
        return (T) workObjectPool.get(type);
    }

    @Override
    public void close() {

    }

    public void register(Class<?> clazz, Object obj) {
        workObjectPool.put(clazz, obj);
    }
}
