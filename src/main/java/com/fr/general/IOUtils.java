package com.fr.general;

import java.io.InputStream;

/**
 * Stream helpers; the reading and copying ones are shared with CommonIOUtils.
 */
public class IOUtils extends CommonIOUtils {

    /**
     * Class-path resource next to the class, or absolute when the path starts with "/"; null
     * when missing.
     */
    public static InputStream getResourceAsStream(String path, Class<?> clazz) {
        return clazz.getResourceAsStream(path);
    }
}
