package com.fr.web.utils;

import com.fr.stable.StringUtils;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for requests and the servlet context.
 */
public class WebUtils {

    /**
     * The request parameter, or null when it is absent.
     */
    public static String getHTTPRequestParameter(HttpServletRequest req, String name) {
        return req.getParameter(name);
    }

    /**
     * True when the parameter is "true", in any case.
     */
    public static boolean getHTTPRequestBoolParameter(HttpServletRequest req, String name) {
        return Boolean.parseBoolean(req.getParameter(name));
    }

    /**
     * The real path of /WEB-INF; empty when the web app is not unpacked on disk (a WAR deploy).
     */
    public static String getWebINFPath(ServletContext context) {
        String path = context.getRealPath("/WEB-INF");
        return path == null ? StringUtils.EMPTY : path;
    }
}
