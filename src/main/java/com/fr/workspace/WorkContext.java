/*
 * Keeps the workspace state of the whole process in static volatile fields, each with a plain
 * getter and setter that do no checks. The current workspace starts as the EmptyWorkspace
 * instance, so getCurrent gives a workspace even before any is set. The connector, factory, work
 * resource and version stay null until their setters run.
 */
package com.fr.workspace;

import com.fr.workspace.connect.WorkspaceConnector;
import com.fr.workspace.empty.EmptyWorkspace;
import com.fr.workspace.resource.WorkResource;

/**
 * The current workspace and what works on it, shared by the whole process.
 */
public class WorkContext {

    /**
     * Volatile so a workspace switched by one thread is seen by every other thread on its next
     * getCurrent; FineWorkResourceAdaptor reads it on each call.
     */
    private static volatile Workspace current = EmptyWorkspace.getInstance();
    private static volatile WorkspaceConnector connector;
    private static volatile WorkspaceFactory factory;
    private static volatile WorkResource workResource;
    private static volatile String version;

    public static Workspace getCurrent() {
        return current;
    }

    /**
     * Only swaps the reference: code that already holds the old workspace keeps using it.
     */
    public static void setCurrent(Workspace workspace) {
        current = workspace;
    }

    public static WorkspaceConnector getConnector() {
        return connector;
    }

    public static void setConnector(WorkspaceConnector workspaceConnector) {
        connector = workspaceConnector;
    }

    public static WorkspaceFactory getFactory() {
        return factory;
    }

    public static void setFactory(WorkspaceFactory workspaceFactory) {
        factory = workspaceFactory;
    }

    public static WorkResource getWorkResource() {
        return workResource;
    }

    public static void setWorkResource(WorkResource resource) {
        workResource = resource;
    }

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String workspaceVersion) {
        version = workspaceVersion;
    }
}
