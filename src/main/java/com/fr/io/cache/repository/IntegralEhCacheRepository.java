/*
 * Keeps resources wholly inside an Ehcache, with no backing repository. Files are elements keyed
 * by path; directories are never stored and exist only as prefixes of keys. Listing, existence,
 * directory checks and deletion therefore scan the full key set and compare sub-paths. Connection
 * failures on write, createFile and delete are logged and swallowed, and the boolean ones report
 * true regardless.
 */
package com.fr.io.cache.repository;

import com.fr.io.base.exception.ConnectionException;
import com.fr.io.cache.ehcache.element.ResourceElement;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.third.net.sf.ehcache.Status;
import com.fr.workspace.resource.ResourceIOException;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IntegralEhCacheRepository extends BaseResourceRepository {

    private final Ehcache resourceCache;

    public IntegralEhCacheRepository(String id, String root, Ehcache resourceCache) {
        super(id, root);
        this.resourceCache = resourceCache;
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public FineFileEntry getEntry(String path) {
        // A path with neither an element nor keys beneath it gets a bare entry with no directory
        // flag set.
        FineFileEntry entry = new FineFileEntry(path);
        ResourceElement element = getElement(path);
        if (element != null) {
            entry.setSize(element.getData().length);
            entry.setDirectory(false);
            // Timestamp is the later of the element's creation and update times.
            entry.setTimestamp(element.getLatestOfCreationAndUpdateTime());
        } else {
            //查询当前路径下是否有key，有则可以证明是目录
            if (exist(path)) {
                entry.setDirectory(true);
            }
        }
        return entry;
    }

    @Override
    public FineFileEntry[] listEntry(String path) {
        // A trailing "/" is ensured so the prefix match finds only children: for "a", "a/b.txt"
        // matches and "ab.txt" does not.
        String newPath = path.endsWith("/") ? path : path.concat("/");
        List<ResourceElementKey> keyList = getKeys();
        Set<FineFileEntry> entries = new HashSet<>();
        for (ResourceElementKey key : keyList) {
            String subPath = key.getSubPath();
            if (subPath.indexOf(newPath) == 0) {
                String childName = subPath.substring(newPath.length());
                // Skips a key whose sub-path equals the prefix itself, leaving no child name.
                if (StringUtils.isEmpty(childName)) {
                    continue;
                }
                int index = childName.indexOf("/");
                FineFileEntry entry;
                // Example for path "a": sub-path "a/c/d.txt" gives child "c" as a directory entry,
                // and "a/b.txt" gives file "b.txt" with its size and timestamp.
                if (index > -1) {
                    childName = childName.substring(0, index);
                    entry = new FineFileEntry(StableUtils.pathJoin(newPath, childName));
                    entry.setDirectory(true);
                    entry.setName(childName);
                } else {
                    entry = new FineFileEntry(StableUtils.pathJoin(newPath, childName));
                    entry.setDirectory(false);
                    ResourceElement element = (ResourceElement) resourceCache.get(key);
                    // A key expired or evicted since the key list was taken is no entry any more.
                    if (element == null) {
                        continue;
                    }
                    entry.setSize((element.value().getData()).length);
                    entry.setTimestamp(element.getLatestOfCreationAndUpdateTime());
                }
                entries.add(entry);
            }
        }
        return entries.toArray(new FineFileEntry[0]);
    }

    @Override
    public URL getResource(String path) {
        // Content lives only in the cache, so no URL is offered and null is always returned.
        return null;
    }

    @Override
    public InputStream read(String path) throws ResourceIOException {
        ResourceElement element = getElement(path);
        if (element != null) {
            return element.getStream();
        }
        // A missing path yields null rather than an exception.
        return null;
    }

    @Override
    public String[] list(String path, Filter<String> filter) {
        String newPath = path.endsWith("/") ? path : path.concat("/");
        List<ResourceElementKey> keyList = getKeys();
        Set<String> subPath = new HashSet<>();
        for (ResourceElementKey key : keyList) {
            String curPath = key.getSubPath();
            int index = curPath.indexOf(newPath);
            if (index == 0) {
                String childName = curPath.substring(newPath.length());
                if (StringUtils.isEmpty(childName)) {
                    continue;
                }
                int subIndex = childName.indexOf("/");
                if (subIndex > -1) {
                    // Only the first segment below the path is kept, so each child directory name
                    // lands in the set once however many keys lie under it. The filter sees the
                    // bare name and must not be null.
                    childName = childName.substring(0, subIndex);
                }
                if (filter.accept(childName)) {
                    subPath.add(childName);
                }
            }
        }
        return subPath.toArray(new String[0]);
    }

    @Override
    public void write(String path, byte[] data) {
        try {
            resourceCache.put(ResourceElement.create(path, data));
        } catch (ConnectionException e) {
            FineLoggerFactory.getLogger().error("{} is offline, this operation will be recorded...");
        }
    }

    @Override
    public boolean createFile(String path) {
        try {
            // Any element already at the path is replaced with empty data; the result is always
            // true.
            resourceCache.put(ResourceElement.create(path, ArrayUtils.EMPTY_BYTE_ARRAY));
        } catch (ConnectionException e) {
            FineLoggerFactory.getLogger().error("{} is offline, this operation will be recorded...");
        }
        return true;
    }

    @Override
    public boolean createDirectory(String path) {
        // Nothing is stored: a directory appears only once a file beneath it is written.
        return true;
    }

    @Override
    public boolean delete(String path) {
        try {
            List<ResourceElementKey> keys = getKeys();
            List<ResourceElementKey> deleteKeys = new ArrayList<>();
            // Matching keys are collected first and removed in a second pass.
            for (ResourceElementKey key : keys) {
                // Matches the path itself and everything beneath it; the added "/" keeps "a" from
                // taking "ab".
                if (key.getSubPath().equals(path) || key.getSubPath().startsWith(path.concat("/"))) {
                    deleteKeys.add(key);
                }
            }
            if (!deleteKeys.isEmpty()) {
                for (ResourceElementKey key : deleteKeys) {
                    resourceCache.remove(key);
                }
            }

        } catch (ConnectionException e) {
            FineLoggerFactory.getLogger().error("{} is offline, this operation will be recorded...");
        }
        return true;
    }

    @Override
    public boolean exist(String path) {
        // Direct lookup first; the key scan below covers directories, which have no element of
        // their own.
        if (this.getElement(path) != null) {
            return true;
        }
        List<ResourceElementKey> keyList = getKeys();
        for (ResourceElementKey key : keyList) {
            if ((key.getSubPath().equals(path) || key.getSubPath().startsWith(path.concat("/")))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDirectory(String path) {
        List<ResourceElementKey> keyList = getKeys();
        for (ResourceElementKey key : keyList) {
            // The first matching key decides: an exact match means a file, a key beneath the path
            // means a directory, and no match yields false.
            if (key.getSubPath().equals(path)) {
                return false;
            }
            if (key.getSubPath().startsWith(path.concat("/"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public long lastModified(String path) {
        ResourceElement element = getElement(path);
        if (element != null) {
            return element.getLatestOfCreationAndUpdateTime();
        }
        // Missing paths and directories both report 0.
        return 0L;
    }

    @Override
    public long length(String path) {
        ResourceElement element = getElement(path);
        if (element != null) {
            return (element.value().getData()).length;
        }
        return 0L;
    }

    @Override
    public void shutDown() {
        // Clearing happens only while the cache is alive; otherwise shutdown does nothing.
        if (resourceCache.getStatus() == Status.STATUS_ALIVE) {
            resourceCache.removeAll();
        }
    }

    @Override
    public String getIdentity() {
        return "EhCache";
    }

    @SuppressWarnings("unchecked")
    private List<ResourceElementKey> getKeys() {
        // Ehcache returns a raw list; the cast assumes every key in this cache is a
        // ResourceElementKey.
        return resourceCache.getKeys();
    }

    private ResourceElement getElement(String path) {
        ResourceElementKey key = ResourceElementKey.createFromPath(path);
        return (ResourceElement) resourceCache.get(key);
    }

}
