package com.fr.io.cache.utils;

import com.fr.io.SyncCacheContext;
import com.fr.io.cache.ehcache.element.ResourceElement;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.utils.RepositoryUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StableUtils;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.workspace.resource.ResourceIOException;

public class RepoCacheUtils {
    /**
     * 缓存启动路径文件
     *
     * @param relativePath 启动路径
     */
    public static void cache(final String relativePath) throws ResourceIOException {
        cache(relativePath, true);
    }

    /**
     * 缓存启动路径文件
     *
     * @param relativePath 启动路径
     * @param store        是否持久化
     */
    public static void cache(final String relativePath, final boolean store) throws ResourceIOException {
        ResourceRepository repo = SyncCacheContext.getCacheSubRepo();
        Ehcache ehCache = SyncCacheContext.getCache();
        // A missing file is only logged. Any entry already cached under this path is left as it
        // is.
        if (repo.exist(relativePath)) {
            // Ehcache's second argument means "do not notify cache replicators", so it is the
            // inverse of store. With store true, the put is passed on to replicators.
            ehCache.put(ResourceElement.create(relativePath, repo.read(relativePath)), !store);
        } else {
            FineLoggerFactory.getLogger().warn("Unable to cache a nonexistent file:{}", relativePath);
        }
    }


    /**
     * 从缓存里删除
     *
     * @param relativePath 相对路径
     */
    public static void removeCache(String relativePath) {
        removeCache(relativePath, true);
    }

    /**
     * 从缓存里删除
     *
     * @param relativePath 相对路径
     * @param store        是否持久化
     */
    public static void removeCache(String relativePath, boolean store) {
        Ehcache ehCache = SyncCacheContext.getCache();
        ehCache.remove(ResourceElementKey.createFromPath(relativePath), !store);
    }

    /**
     * 刷新某个缓存
     *
     * @param relativePath 相对路径
     */
    public static void refreshCache(final String relativePath) throws ResourceIOException {
        // Re-reads the file and overwrites the entry with store true.
        cache(relativePath);
    }

    /**
     * 根据路径取得key
     *
     * @return key 相对路径
     */
    public static String pathToKey(final String path) {
        String normalPath = path;
        if (RepositoryUtils.isWindowsPath(path)) {
            normalPath = path.replace("\\", "/");
        }
        String key = normalPath;
        String workRoot = ResourceModuleContext.getConfig().getWorkRoot();
        // The skip is one more when the root lacks a trailing slash. For example, root "/opt/env"
        // and path "/opt/env/reports/a.cpt" give key "reports/a.cpt".
        int step = workRoot.endsWith("/") ? 0 : 1;
        // The root may match anywhere in the path. When it is absent, the normalized path itself
        // is the key; the root itself gives an empty key.
        int loc = normalPath.indexOf(workRoot);
        if (loc != -1) {
            key = normalPath.substring(Math.min(loc + workRoot.length() + step, normalPath.length()));
        }

        return key;
    }

    /**
     * 根据key取得路径
     *
     * @param key 键值
     * @return 返回路径
     */
    public static String keyToPath(String key) {
        String workRoot = ResourceModuleContext.getConfig().getWorkRoot();
        return StableUtils.pathJoin(workRoot, key);
    }


}
