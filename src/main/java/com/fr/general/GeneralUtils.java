package com.fr.general;

import com.fr.stable.BuildContext;

import java.util.UUID;

public class GeneralUtils {

    /**
     * Build number from the build file, or "" when there is none.
     */
    public static String readBuildNO() {
        String build = BuildContext.getBuildProperty("build");
        return build == null ? "" : build;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }
}
