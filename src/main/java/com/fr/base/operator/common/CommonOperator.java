/*
 * Declares what a designer can ask of the server it works on: running plugin service actions,
 * compiling Java source, handling REU and SVG files, unlocking templates, and reading server facts
 * such as paths, license, app name and version. Only signatures are given here, so the behaviour
 * and the failure cases belong to the implementing class.
 */
package com.fr.base.operator.common;

import com.fr.json.JSONArray;
import com.fr.stable.JavaCompileInfo;
import com.fr.stable.SvgProvider;
import com.fr.workspace.base.WorkspaceAPI;

import java.io.File;

/**
 * The designer's operations on the server it works on, reached through the workspace.
 */
@WorkspaceAPI
public interface CommonOperator {

    String pluginServiceAction(String serviceID, String action);

    void pluginServiceStart(String serviceID);

    JavaCompileInfo compile(String content);

    String getLicenseName();

    boolean hasPluginServiceStarted(String serviceID);

    String[] loadREUFile();

    boolean installREUFile(File file);

    boolean removeREUFilesByName(String name);

    String getSharePath();

    JSONArray getPluginStatus();

    String getDefaultSolutionTip();

    String getWebRootPath();

    boolean writeSvgFile(SvgProvider svgProvider);

    String[] readPathSvgFiles(String path);

    void unlockTemplate(String templateId);

    boolean fileLocked(String file);

    String getAppName();

    String getDesignerVersion();
}
