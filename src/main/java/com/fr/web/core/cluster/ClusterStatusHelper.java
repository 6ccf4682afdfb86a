package com.fr.web.core.cluster;

import com.fr.stable.ProductConstants;
import com.fr.stable.StringUtils;

/**
 * The local path that a forwarded request's URI starts with; the node it goes to serves it under
 * the same path.
 */
public class ClusterStatusHelper {

    /**
     * The web app's context path, empty for the root context.
     */
    public static String getServletPath() {
        String name = ProductConstants.getWebAppName();
        return StringUtils.isEmpty(name) ? StringUtils.EMPTY : "/" + name;
    }

    /**
     * Reports are served by the same dispatcher, under the same path.
     */
    public static String getReportServletPath() {
        return getServletPath();
    }
}
