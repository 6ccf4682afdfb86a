/*
 * Puts an Ehcache in front of a sub-repository: file contents pass through cache elements keyed by
 * path, while metadata, listing, directory and existence calls go straight to the sub-repository.
 * On a miss, reads fill the cache from the sub-repository with a quiet put, which notifies no
 * listener. Writes and file creation use a normal put, which does notify registered cache
 * listeners. Deletion removes the cached element, or else clears matching keys and deletes in the
 * sub-repository.
 */
package com.fr.io.cache.repository;

import com.fr.io.cache.ehcache.element.ResourceElement;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.Element;
import com.fr.third.net.sf.ehcache.Status;
import com.fr.workspace.resource.ResourceIOException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 将 ehcache 集成到资源仓库中
 */
public class EhCacheRepository extends BaseResourceRepository {
    private Ehcache resourceCache;
    /**
     * Backing repository; its work root also becomes this repository's root in the constructor.
     */
    protected ResourceRepository sub;

    public EhCacheRepository(String id, ResourceRepository sub, Ehcache resourceCache) {
        super(id, sub.getWorkRoot());
        this.sub = sub;
        this.resourceCache = resourceCache;
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public String getIdentity() {
        return "EhCache";
    }

    @Override
    public InputStream read(String path) throws ResourceIOException {
        ResourceElement element = getElement(path);
        // An element that holds no data counts as a miss as well, so an empty cached entry is
        // reread from sub on every call.
        if (element == null || !element.isNotEmpty()) {
            element = ResourceElement.create(path, sub.readFully(path));
            if (element.isNotEmpty()) {
                // putQuiet keeps listeners from firing for data just read from sub; empty results
                // are not cached at all.
                putElement(element, true);
            }
        }
        return element.getStream();
    }

    @Override
    public boolean delete(String path) {
        try {
            // When a cached element is removed, sub is not touched here; the removal event is left
            // to the cache listeners. Otherwise the key and the keys under it are removed and sub
            // deletes the path, its result returned. Any exception yields false.
            if (removeElement(path)) {
                return true;
            }
            removeMatchedElements(path);
            return sub.delete(path);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean createFile(String path) throws ResourceIOException {
        // Existence is judged by sub, not by the cache; an existing file yields false and is left
        // unchanged.
        if (exist(path)) {
            return false;
        }

        ResourceElement element = ResourceElement.create(path);
        try {
            // Put with the flag false, so replicators are notified, unlike the quiet put used by
            // read; any failure becomes false.
            putElement(element);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void write(String path, byte[] data) throws ResourceIOException {
        // Null data is ignored silently, while a failing put surfaces as ResourceIOException.
        if (data == null) {
            return;
        }
        ResourceElement element = ResourceElement.create(path, data);
        try {
            putElement(element);
        } catch (Exception e) {
            throw new ResourceIOException(e);
        }
    }

    @Override
    public void write(String path, InputStream in) throws ResourceIOException {
        if (in == null) {
            return;
        }
        try {
            putElement(ResourceElement.create(path, in));
        } catch (Exception e) {
            throw new ResourceIOException(e);
        } finally {
            // The stream is closed here whether or not the put succeeds, so callers hand it over;
            // a failure to close is only logged.
            try {
                in.close();
            } catch (IOException e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    @Override
    public void shutDown() {
        // Clearing happens only while the cache is alive; otherwise shutdown does nothing.
        if (resourceCache.getStatus() == Status.STATUS_ALIVE) {
            resourceCache.removeAll();
        }
    }

    private ResourceElement getElement(String path) {
        ResourceElementKey key = ResourceElementKey.createFromPath(path);
        return (ResourceElement) resourceCache.get(key);
    }

    private void putElement(Element element) {
        resourceCache.put(element, false);
    }

    /**
     * With quiet true, putQuiet stores the element without notifying listeners; false is a plain
     * put.
     */
    private void putElement(Element element, boolean quiet) {
        if (quiet) {
            resourceCache.putQuiet(element);
        } else {
            resourceCache.put(element);
        }
    }

    private boolean removeElement(String path) {
        Element element = resourceCache.get(ResourceElementKey.createFromPath(path));
        if (element != null) {
            // Ehcache removes the element only if the cached value still matches the one just
            // fetched; the result decides whether delete stops early.
            return resourceCache.removeElement(element);
        }
        return false;
    }

    private void removeMatchedElements(String path) {
        ResourceElementKey key = ResourceElementKey.createFromPath(path);
        resourceCache.remove(key);
        // The files of a deleted directory go from the cache too.
        for (Object cached : resourceCache.getKeys()) {
            // Appending "/" spares keys that merely share a prefix: for key "a/b", "a/b/c" is
            // removed but "a/bc" is not. Each call scans every key in the cache.
            if (((ResourceElementKey) cached).getKeyPath().startsWith(key.getKeyPath() + "/")) {
                resourceCache.remove(cached);
            }
        }
    }

    @Override
    public FineFileEntry[] listEntry(String path) {
        // This and the calls below bypass the cache and delegate to sub.
        return sub.listEntry(path);
    }

    @Override
    public FineFileEntry getEntry(String path) {
        return sub.getEntry(path);
    }

    @Override
    public URL getResource(String path) {
        return sub.getResource(path);
    }

    @Override
    public boolean createDirectory(String path) {
        return sub.createDirectory(path);
    }

    @Override
    public boolean isDirectory(String path) {
        return sub.isDirectory(path);
    }

    @Override
    public String[] list(String path, Filter<String> filter) {
        return sub.list(path, filter);
    }

    @Override
    public boolean exist(String path) {
        return sub.exist(path);
    }

    @Override
    public long lastModified(String path) {
        return sub.lastModified(path);
    }

    @Override
    public long length(String path) {
        return sub.length(path);
    }

    public Ehcache getResourceCache() {
        return resourceCache;
    }

    public ResourceRepository getSub() {
        return sub;
    }
}
