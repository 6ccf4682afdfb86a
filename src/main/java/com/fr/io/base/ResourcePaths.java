package com.fr.io.base;

import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The resource directories under the work root (such as "reportlets") and whether their files
 * are cached, kept in ResourcePathConfig.
 */
public class ResourcePaths {

    /**
     * Adds the directory unless it is known already; a known one keeps its setting.
     */
    public static void register(final String dir, final boolean needCache) {
        Configurations.update(new WorkerAdaptor(ResourcePathConfig.class) {
            @Override
            public void run() {
                ResourcePathConfig.getInstance().putIfAbsent(dir, needCache);
            }
        });
    }

    public static String[] getResourcePaths() {
        return ResourcePathConfig.getInstance().getPaths().keySet().toArray(new String[0]);
    }

    public static boolean needCache(String dir) {
        return ResourcePathConfig.getInstance().getValue(dir);
    }

    public static String[] getCacheablePaths() {
        List<String> paths = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : ResourcePathConfig.getInstance().getPaths().entrySet()) {
            if (entry.getValue()) {
                paths.add(entry.getKey());
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Whether a path relative to the work root, such as "reportlets/a.cpt", lies in a resource
     * directory.
     */
    public static boolean isResource(String key) {
        String dir = key.startsWith("/") ? key.substring(1) : key;
        int index = dir.indexOf('/');
        return ResourcePathConfig.getInstance().getPaths().containsKey(index < 0 ? dir : dir.substring(0, index));
    }
}
