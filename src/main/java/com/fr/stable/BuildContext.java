package com.fr.stable;

import com.fr.log.FineLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Where the build information is read from: a properties file on the class path.
 */
public class BuildContext {

    private static volatile String buildFilePath;

    public static void setBuildFilePath(String path) {
        buildFilePath = path;
    }

    /**
     * Value of a key in the build file, or null when the file or key is missing.
     */
    public static String getBuildProperty(String key) {
        String path = buildFilePath;
        if (path == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = BuildContext.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            properties.load(in);
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return properties.getProperty(key);
    }
}
