package com.fr.io.cache.ehcache.listener;

import com.fr.io.SyncCacheContext;
import com.fr.io.cache.ehcache.element.ResourceElement;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.sync.CacheSyncExecutor;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.third.net.sf.ehcache.CacheException;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.Element;
import com.fr.third.net.sf.ehcache.event.CacheEventListenerAdapter;

/**
 * ehcache 事件监听器
 */
class EhCacheResourceEventListener extends CacheEventListenerAdapter {

    /**
     * On removal the key is invalidated first, then the file is deleted from the cache
     * sub-repository. An element whose key is not a ResourceElementKey fails the cast and is only
     * logged.
     */
    @Override
    public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
        super.notifyElementRemoved(cache, element);
        try {
            ResourceElementKey key = (ResourceElementKey) element.getObjectKey();
            // invalidate logs its own failures, so the delete below still runs.
            invalidate(key);
            SyncCacheContext.getCacheSubRepo().delete(key.getSubPath());
        } catch (ClassCastException e) {
            FineLoggerFactory.getLogger().warn(
                    "{} is removed, but it's not a resource, ignore it.", element.getObjectKey());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * A new element is written through to the cache sub-repository, and dropped from other nodes'
     * caches that may hold an older copy. Empty data creates an empty file instead of writing a
     * stream.
     */
    @Override
    public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
        super.notifyElementPut(cache, element);

        if (element instanceof ResourceElement) {
            ResourceElement resourceElement = (ResourceElement) element;
            invalidate(resourceElement.key());
            if (ArrayUtils.isEmpty(resourceElement.getData())) {
                //try to create an empty file. Ignore the results.
                SyncCacheContext.getCacheSubRepo().createFile(resourceElement.getSubPath());
            } else {
                SyncCacheContext.getCacheSubRepo().write(resourceElement.getSubPath(), resourceElement.getStream());
            }
        }
    }

    @Override
    public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
        super.notifyElementUpdated(cache, element);

        // As for a put, the key is invalidated before the file is rewritten.
        if (element instanceof ResourceElement) {
            ResourceElement resourceElement = (ResourceElement) element;
            invalidate(resourceElement.key());
            if (ArrayUtils.isEmpty(resourceElement.getData())) {
                //try to create an empty file. Ignore the results.
                SyncCacheContext.getCacheSubRepo().createFile(resourceElement.getSubPath());
            } else {
                SyncCacheContext.getCacheSubRepo().write(resourceElement.getSubPath(), resourceElement.getStream());
            }
        }

    }

    /**
     * Failures are logged and swallowed so they never abort the surrounding event handling.
     */
    private void invalidate(ResourceElementKey key) {
        try {
            CacheSyncExecutor.getInstance().invalidate(key);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }
}
