package com.fr;

/**
 * Checks on paths that come from requests.
 */
public class BaseWebUtils {

    /**
     * True when a path names a parent directory ("..") or a drive or absolute root, so that joined
     * to a directory it could reach a file outside it.
     */
    public static boolean invalidResourcePath(String path) {
        if (path.startsWith("/") || path.startsWith("\\") || path.indexOf(':') != -1) {
            return true;
        }
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }
}
