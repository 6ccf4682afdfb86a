/*
 * Static helpers for joining paths, loading classes, deleting recursively, creating directories,
 * and guessing a file suffix from the leading bytes of its content.
 */
package com.fr.stable;

import java.io.File;

public class StableUtils {

    /**
     * Joins the non-empty parts with "/" and collapses repeated separators, e.g.
     * ("/", "WEB-INF", "a.xml") gives "/WEB-INF/a.xml" and ("", "a") gives "a".
     */
    public static String pathJoin(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (StringUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(part);
        }
        // Collapsing runs of slashes handles parts that already start or end with one: "/" then
        // "WEB-INF" first gives "//WEB-INF", which becomes "/WEB-INF".
        return sb.toString().replaceAll("/{2,}", "/");
    }

    public static Class<?> classForName(String className) throws ClassNotFoundException {
        // Prefers the thread's context class loader and falls back to this class's loader when the
        // thread has none; the loaded class is also initialised.
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader() == null
                ? StableUtils.class.getClassLoader() : Thread.currentThread().getContextClassLoader());
    }

    /**
     * Deletes a file or a whole directory tree; true when nothing is left.
     */
    public static boolean deleteFile(File file) {
        // listFiles returns null for a plain file or an unreadable directory, so the recursion
        // stops there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The children's results are ignored; a child that is left behind makes the
                // parent's delete fail, and that failure shows in the return value.
                deleteFile(child);
            }
        }
        // A file that was already gone also counts as deleted.
        return file.delete() || !file.exists();
    }

    public static boolean mkdirs(File dir) {
        // An existing directory counts as success without calling mkdirs, which would return false
        // for it.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * File suffix such as ".png" guessed from the leading bytes; empty when not recognised.
     */
    public static String getFileTypeFromBytes(byte[] bytes) {
        // The signatures are tested in this order, and the first one that matches decides the
        // suffix.
        if (startsWith(bytes, 0x89, 0x50, 0x4E, 0x47)) {
            return ".png";
        }
        if (startsWith(bytes, 0xFF, 0xD8, 0xFF)) {
            return ".jpg";
        }
        if (startsWith(bytes, 0x47, 0x49, 0x46, 0x38)) {
            return ".gif";
        }
        if (startsWith(bytes, 0x42, 0x4D)) {
            return ".bmp";
        }
        if (startsWith(bytes, 0x25, 0x50, 0x44, 0x46)) {
            return ".pdf";
        }
        if (startsWith(bytes, 0x50, 0x4B, 0x03, 0x04)) {
            return ".zip";
        }
        if (startsWith(bytes, 0xD0, 0xCF, 0x11, 0xE0)) {
            return ".doc";
        }
        return StringUtils.EMPTY;
    }

    private static boolean startsWith(byte[] bytes, int... head) {
        // Data shorter than the signature never matches, so an empty array ends with the empty
        // suffix.
        if (bytes.length < head.length) {
            return false;
        }
        for (int i = 0; i < head.length; i++) {
            // Masking with 0xFF turns the signed byte into 0..255 so it compares with the unsigned
            // constants; for example, byte -119 becomes 137.
            if ((bytes[i] & 0xFF) != head[i]) {
                return false;
            }
        }
        return true;
    }
}
