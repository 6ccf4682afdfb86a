package com.fr.io.utils;

/**
 * Path helpers of the resource repositories.
 */
public class RepositoryUtils {

    /**
     * A path with a drive letter ("C:...") or backslash separators.
     */
    public static boolean isWindowsPath(String path) {
        return path.indexOf('\\') != -1 || path.matches("[A-Za-z]:.*");
    }
}
