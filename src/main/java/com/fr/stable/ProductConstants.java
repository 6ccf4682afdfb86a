package com.fr.stable;

public class ProductConstants {

    public static final String VERSION = "1.0";

    public static final String LEVEL = "release";

    /**
     * Designer version this server works with.
     */
    public static final String DESIGNER_VERSION = VERSION;

    /**
     * Branch the build came from, taken from the build file.
     */
    public static final Branch BRANCH = new Branch();

    /**
     * System property naming the env home; the working directory is used without it.
     */
    private static final String ENV_HOME_PROPERTY = "fine.env.home";

    private static volatile String webAppName;

    /**
     * Context path of the web app without its leading "/", or null until it is known.
     */
    public static String getWebAppName() {
        return webAppName;
    }

    public static void setWebAppName(String name) {
        webAppName = name;
    }

    /**
     * Directory that holds the unpacked web app when the WAR itself is not unpacked.
     */
    public static String getEnvHome() {
        return System.getProperty(ENV_HOME_PROPERTY, System.getProperty("user.dir"));
    }

    public static class Branch {

        private Branch() {
        }

        /**
         * "&branch=name" to append to a query string, or empty when the build names no branch.
         */
        public String toHttpQuery() {
            String name = BuildContext.getBuildProperty("branch");
            return StringUtils.isEmpty(name) ? StringUtils.EMPTY : "&branch=" + name;
        }
    }
}
