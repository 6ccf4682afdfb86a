package com.fr.general;

import com.fr.stable.StableUtils;
import com.fr.workspace.WorkContext;

/**
 * The program's managers.
 */
public class ManagerFactory {

    private static final CacheProvider CACHE_PROVIDER = new CacheProvider();

    public static CacheProvider getCacheProvider() {
        return CACHE_PROVIDER;
    }

    /**
     * How much memory a data cache may hold before it spills to disk, and where it spills to.
     */
    public static class CacheProvider {

        private static final int MAX_MEM_SIZE = 3 * 1024 * 1024;

        /**
         * In bytes.
         */
        public int getMaxMemSize() {
            return MAX_MEM_SIZE;
        }

        /**
         * The cache directory of the current workspace.
         */
        public String getCacheDirectory() {
            return StableUtils.pathJoin(WorkContext.getCurrent().getPath(), "cache");
        }
    }
}
