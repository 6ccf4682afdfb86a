package com.fr.stable;

public class CommonUtils {

    /**
     * Major Java version: 8 for "1.8.0_x", 17 for "17.0.1".
     */
    public static int getMajorJavaVersion() {
        String version = System.getProperty("java.specification.version");
        if (version.startsWith("1.")) {
            version = version.substring(2);
        }
        return Integer.parseInt(version);
    }

    /**
     * Joins the elements' text with the separator, e.g. ([8080, 8081], ",") gives "8080,8081".
     */
    public static String join(Object[] array, String separator) {
        return StringUtils.join(array, separator);
    }

    /**
     * Mark that names a class: its fully qualified name.
     */
    public static String classNameAsMark(Class<?> clazz) {
        return clazz.getName();
    }
}
