/*
 * Keeps an in-memory tree of resource entries over a repository and guards reads and changes to it
 * with per-path read/write locks. The constructor builds the tree before returning: it makes one
 * top-level entry per configured resource path, has each entry's observer initialize it on a
 * thread pool, and waits on a latch until all are done. add, remove and refresh write-lock every
 * prefix of a path, then find entries through getEntry, which walks the tree one segment at a
 * time. getLeafs flattens the existing non-directory entries into a map keyed by path; diff
 * compares two such maps by digest, and getState hashes one.
 */
package com.fr.io.base.arch;

import com.fr.concurrent.NamedThreadFactory;
import com.fr.io.base.ResourcePaths;
import com.fr.io.filter.IgnoredFileFilter;
import com.fr.io.monitor.ResourceAlterationObserver;
import com.fr.io.monitor.ResourceEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses must supply getMonitor, which destroy stops, and can reach the top-level observers
 * through getObservers.
 */
public abstract class BaseResourceArchitecture implements ResourceArchitectureProvider {

    /**
     * A path that starts with this prefix keeps it joined to its first segment when split, so
     * "../x/y" gives the segments "../x" and "y".
     */
    private static final String UPPER_WEB_INF_PATH = "../";

    /**
     * Orders entries by path string so that addChild keeps each children array sorted; it throws
     * on a null argument instead of placing nulls.
     */
    private static final transient Comparator<ResourceEntry> ENTRY_COMPARATOR =
            new Comparator<ResourceEntry>() {
                @Override
                public int compare(ResourceEntry o1, ResourceEntry o2) {
                    if (o1 != null && o2 != null) {
                        return o1.getPath().compareTo(o2.getPath());
                    }

                    throw new IllegalArgumentException("Comparator should have non-null params.");
                }
            };

    /**
     * Shared by every top-level observer created in initArch.
     */
    private static final transient Filter<String> BLACKLIST_FILTER = new IgnoredFileFilter();

    /**
     * A tree with no content: its root is an empty-path entry made on each call, queries return
     * null, false or 0, and changes do nothing.
     */
    public static final ResourceArchitectureProvider EMPTY =
            new ResourceArchitectureProvider() {
                @Override
                public ResourceRepository getDependency() {
                    return null;
                }

                @Override
                public ResourceEntry getRoot() {
                    return new ResourceEntry(null, ROOT_PATH);
                }

                @Override
                public boolean refresh(String path) {
                    return false;
                }

                @Override
                public void add(String path) {

                }

                @Override
                public void remove(String path) {

                }

                @Override
                public ResourceEntry get(String path) {
                    return null;
                }

                @Override
                public List<DiffElement> diff(ResourceArchitectureProvider arch) {
                    return null;
                }

                @Override
                public ModificationMonitorProvider getMonitor() {
                    return null;
                }

                @Override
                public Map<String, ResourceEntry> getLeafs() {
                    return null;
                }

                @Override
                public long getState() {
                    return 0;
                }

                @Override
                public void destroy() {

                }
            };

    private static final String ROOT_PATH = "";

    /**
     * One lock per path prefix, created lazily by getLock and not removed here, so the map grows
     * with the number of distinct prefixes ever locked.
     */
    private final Map<String, ReadWriteLock> lockMap = new ConcurrentHashMap<String, ReadWriteLock>();

    private final ReadWriteLock rootLock = new ReentrantReadWriteLock();

    private final transient ResourceRepository dependency;

    /**
     * Sized to the number of resource paths so that every top-level observer can initialize at the
     * same time; a zero-length list would make newFixedThreadPool throw during construction.
     */
    private transient ExecutorService initPool = Executors.newFixedThreadPool(
            ResourcePaths.getResourcePaths().length,
            new NamedThreadFactory("ResourceArchitecture-Initiation")
    );

    private final ResourceEntry root;

    /**
     * Top-level entries keyed by their single-segment path; it mirrors the root's children and
     * lets getEntry look up one-segment paths without walking the tree.
     */
    private final Map<String, ResourceEntry> childEntryMap = new ConcurrentHashMap<String, ResourceEntry>();

    private final List<ResourceAlterationObserver> observers = new ArrayList<ResourceAlterationObserver>();


    public BaseResourceArchitecture(ResourceRepository repo) {
        this(repo, false);
    }

    /**
     * Request mode only sets the root entry's strict flag; the tree is built inside the
     * constructor, so construction blocks until every observer has initialized.
     */
    public BaseResourceArchitecture(ResourceRepository repo, boolean isRequestMode) {
        this.dependency = repo;
        root = new ResourceEntry(repo, ROOT_PATH);
        root.setStrict(isRequestMode);

        init();
    }

    private void init() {
        initArch();
    }

    private void initArch() {
        FineLoggerFactory.getLogger().info("ResourceArchitecture initializing...");
        long start = System.currentTimeMillis();

        final String[] paths = ResourcePaths.getResourcePaths();
        // Held across the whole population so that no lookup or change under the root path sees a
        // half-built tree.
        ArchLock lock = getLock(ROOT_PATH, Mod.ModArch);
        final CountDownLatch latch = new CountDownLatch(paths.length);

        try {
            lock.lock();

            for (final String path : paths) {
                // Each entry is created with root as its parent, but root's children array is only
                // filled in after all observers finish.
                final ResourceEntry entry = new ResourceEntry(dependency, root, path);
                final ResourceAlterationObserver observer = new ResourceAlterationObserver(entry, BLACKLIST_FILTER);

                initPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // countDown sits in finally so that an observer that throws still releases
                        // the latch; otherwise await would block forever.
                        try {
                            observer.initialize();
                        } finally {
                            latch.countDown();
                        }
                    }
                });
                observers.add(observer);

                childEntryMap.put(path, entry);
            }

            // If interrupted here, the interrupt status is restored and the method falls through,
            // so root is still marked and given whatever entries were registered.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            FineLoggerFactory.getLogger().warn("Resource Architecture initiation is interrupted.");
        } finally {
            lock.unlock();
        }

        root.setExists(true);
        root.setDirectory(true);
        // Children come from the map's values in no particular order; only addChild sorts.
        root.setChildren(childEntryMap.values().toArray(ResourceEntry.EMPTY_ENTRIES));

        FineLoggerFactory.getLogger().info(
                "ResourceArchitecture initiated({}ms).",
                System.currentTimeMillis() - start
        );
    }

    @Override
    public ResourceEntry getRoot() {
        // The lock covers only the fetch; callers get the live root object and use it after the
        // lock is released.
        ArchLock lock = getLock(ROOT_PATH, Mod.ReadLeaf);

        try {
            lock.lock();

            return root;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean refresh(String path) {
        if (path == null) {
            return false;
        }

        // A thread holding a ReentrantReadWriteLock's write lock may also take its read lock, so
        // the read locks that getEntry takes on the same prefixes do not block here.
        ArchLock lock = getLock(path, Mod.ModArch);

        try {
            lock.lock();

            ResourceEntry entry = getEntry(path);
            if (entry == null) {
                return false;
            }

            FineLoggerFactory.getLogger().debug("Resource architecture refresh {}.", path);

            // Returns whatever the entry reports; a null path or an unknown entry gives false.
            return entry.refresh(path);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void add(String path) {
        if (path == null) {
            return;
        }

        ArchLock lock = getLock(path, Mod.ModArch);

        try {
            lock.lock();

            // An existing path is refreshed rather than added a second time.
            if (getEntry(path) != null) {
                refresh(path);
            } else {
                // getParent gives "" for a one-segment path, and getEntry maps "" to the root, so
                // top-level additions attach directly under root.
                String parent = getParent(path);
                ResourceEntry parentEntry = parent == null ? root : getEntry(parent);
                if (parentEntry == null) {
                    // Missing ancestors are added first, recursively and top-down: add("a/b/c")
                    // with only "a" present calls add("a/b"), which attaches "a/b" under "a", and
                    // then "a/b/c" is attached under it. The prefix write locks are reentrant, so
                    // this recursion does not deadlock.
                    add(parent);
                    parentEntry = getEntry(parent);
                }
                if (parentEntry != null) {
                    FineLoggerFactory.getLogger().debug("Resource architecture add {}.", path);

                    addChild(parentEntry, path);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void remove(String path) {
        if (path == null) {
            return;
        }

        ArchLock lock = getLock(path, Mod.ModArch);

        try {
            lock.lock();

            // For a one-segment path the parent is the root, so removeChild also drops it from
            // childEntryMap.
            ResourceEntry parentEntry = getEntry(getParent(path));
            if (parentEntry != null) {
                FineLoggerFactory.getLogger().debug("Resource architecture remove {}.", path);

                removeChild(parentEntry, path);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ResourceEntry get(String path) {
        return getEntry(path);
    }

    /**
     * Types describe how to get from other to this tree: a leaf only in other is REMOVE, one only
     * here is CREATE, one in both with different digests is UPDATE, and one with matching digests
     * is NORMAL. Every element except NORMAL carries the bytes read at that path.
     */
    @Override
    public List<DiffElement> diff(ResourceArchitectureProvider other) {
        List<DiffElement> result = new ArrayList<DiffElement>();

        Map<String, ResourceEntry> currentLeafs = getLeafs();
        Map<String, ResourceEntry> otherLeafs = other.getLeafs();

        for (Map.Entry<String, ResourceEntry> entry : otherLeafs.entrySet()) {
            String path = entry.getKey();
            String md5 = entry.getValue().getDigest();

            ResourceEntry currentEntry = getEntry(path);
            if (currentEntry != null) {
                if (!currentEntry.getDigest().equals(md5)) {
                    result.add(new DiffElement(DiffElement.UPDATE, path, ResourceIOUtils.readBytes(path)));
                } else {
                    result.add(new DiffElement(DiffElement.NORMAL, path));
                }
            } else {
                result.add(new DiffElement(DiffElement.REMOVE, path, ResourceIOUtils.readBytes(path)));
            }
        }

        for (ResourceEntry entry : currentLeafs.values()) {
            if (!otherLeafs.containsKey(entry.getPath())) {
                result.add(new DiffElement(DiffElement.CREATE, entry.getPath(), ResourceIOUtils.readBytes(entry.getPath())));
            }
        }

        return result;
    }

    @Override
    public ResourceRepository getDependency() {
        return dependency;
    }

    /**
     * A null path returns root without locking, and an empty path goes through getRoot. A
     * one-segment path is looked up in childEntryMap without locking; before any top-level entry
     * exists, it instead returns a new entry that is not attached to the tree.
     */
    private ResourceEntry getEntry(String path) {
        if (path == null) {
            return root;
        }

        String[] paths = split(path);

        if (StringUtils.isEmpty(path) || ArrayUtils.isEmpty(paths)) {
            return getRoot();
        }

        if (paths.length == 1) {
            return childEntryMap.size() > 0 ? childEntryMap.get(paths[0]) : new ResourceEntry(dependency, path);
        }

        // Read locks on every prefix keep the branch from being restructured while it is walked.
        Lock lock = getLock(path, Mod.ReadArch);

        try {
            lock.lock();

            // Fails fast when the first segment is not a known top-level entry, before any walk.
            ResourceEntry first = childEntryMap.get(paths[0]);
            if (first == null) {
                return null;
            }

            // 逐级按完整路径精确匹配，避免相同前缀的资源（如 aaa/bbb 与 aaa/bbbccc）被误匹配
            ResourceEntry result = null;
            ResourceEntry parentEntry = root;
            String currentPath = "";
            // For "a/b/c", currentPath becomes "a", "a/b" and "a/b/c" in turn; each step looks for
            // a child with exactly that path, and the walk stops at the first miss or returns the
            // entry whose path equals the target.
            for (String singlePath : paths) {
                currentPath = concatPath(currentPath, singlePath);
                ResourceEntry currentChild = getChild(parentEntry, currentPath);
                if (currentChild == null) {
                    return result;
                }

                if (currentChild.getPath().equals(path)) {
                    result = currentChild;
                    return result;
                }

                ResourceEntry child = getChild(parentEntry, currentPath);
                if (child == null) {
                    return result;
                }

                parentEntry = child;
            }

            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * "a/b/c" gives "a/b", "a" gives "", and an empty path gives null, which add treats as meaning
     * root.
     */
    private String getParent(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }

        String[] paths = split(path);

        if (paths.length > 1) {
            return StableUtils.pathJoin(ArrayUtils.subarray(paths, 0, paths.length - 1));
        }

        return "";
    }

    private String[] split(String path) {
        // A path that is exactly "../" is not over three characters long, so it takes the plain
        // split and yields "..". String.split drops trailing empty segments, so "a/b/" splits like
        // "a/b".
        if (path.startsWith(UPPER_WEB_INF_PATH) && path.length() > 3) {
            String[] paths = path.substring(3).split("/");
            paths[0] = UPPER_WEB_INF_PATH.concat(paths[0]);
            return paths;
        }

        return path.split("/");
    }

    /**
     * The returned map is a fresh copy keyed by path, but its values are the live entries.
     */
    @Override
    public Map<String, ResourceEntry> getLeafs() {
        Map<String, ResourceEntry> result = new HashMap<String, ResourceEntry>();

        ArchLock lock = getLock(ROOT_PATH, Mod.ReadArch);

        try {
            lock.lock();
            for (ResourceEntry entry : getAllLeafs(root)) {
                result.put(entry.getPath(), entry);
            }
        } finally {
            lock.unlock();
        }

        return result;
    }

    @Override
    public long getState() {
        // Objects.hash wraps the map's hash code, so the value depends on the leaf paths and on
        // the entries' own hashCode; it is a hash, and two different trees can collide.
        return Objects.hash(getLeafs());
    }

    /**
     * Recurses only into existing directories and keeps existing non-directories; anything marked
     * as not existing is skipped along with its whole subtree. A non-directory passed in directly
     * is returned alone if it exists.
     */
    private ResourceEntry[] getAllLeafs(ResourceEntry entry) {
        List<ResourceEntry> leafs = new ArrayList<ResourceEntry>();

        if (entry.isDirectory()) {
            for (ResourceEntry child : entry.getChildren()) {
                if (!child.isDirectory() && child.isExists()) {
                    leafs.add(child);
                } else if (child.isDirectory() && child.isExists()) {
                    Collections.addAll(leafs, getAllLeafs(child));
                }
            }
        } else {
            if (entry.isExists()) {
                leafs.add(entry);
            }
        }

        return leafs.toArray(ResourceEntry.EMPTY_ENTRIES);
    }

    private boolean contains(String path) {
        return getEntry(path) != null;
    }

    /**
     * Returns null at once unless currentPath lies under the parent's path; otherwise it scans the
     * children in order for an exact path match.
     */
    private ResourceEntry getChild(ResourceEntry parentEntry, String currentPath) {
        if (currentPath.startsWith(parentEntry.getPath())) {
            for (ResourceEntry child : parentEntry.getChildren()) {
                if (child.getPath().equals(currentPath)) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Joins the parts with "/" and strips one leading slash, so concatPath("", "a") builds "/a"
     * and returns "a".
     */
    private String concatPath(String... path) {
        StringBuilder builder = new StringBuilder();

        ArrayUtils.removeElement(path, ROOT_PATH);

        for (int i = 0; i < path.length; i++) {
            builder.append(path[i]);
            if (i < path.length - 1) {
                builder.append("/");
            }
        }

        String result = builder.toString();
        return result.startsWith("/") ? result.substring(1) : result;
    }

    /**
     * Rebuilds the children without any entry whose path equals the given path; when the parent is
     * root, the top-level map is updated too so that single-segment lookups stop finding it.
     */
    private synchronized void removeChild(ResourceEntry entry, String path) {
        if (path.startsWith(entry.getPath())) {
            List<ResourceEntry> result = new LinkedList<ResourceEntry>();
            for (ResourceEntry child : entry.getChildren()) {
                if (!child.getPath().equals(path)) {
                    result.add(child);
                }
            }

            entry.setChildren(result.toArray(ResourceEntry.EMPTY_ENTRIES));
            if (entry == root) {
                childEntryMap.remove(path);
            }
        }
    }

    /**
     * New entries are inserted and the children re-sorted by path. Root-level additions are also
     * put into childEntryMap so that single-segment lookups find them. Synchronized with
     * removeChild, as the path locks of two top-level paths do not cover their common parent.
     */
    private synchronized void addChild(ResourceEntry entry, String path) {
        if (path.startsWith(entry.getPath())) {
            for (ResourceEntry child : entry.getChildren()) {
                if (child.getPath().equals(path)) {
                    child.refresh(path);
                    break;
                }
            }

            // The new entry is refreshed before it is attached, so it already reflects the
            // repository when other threads can see it.
            ResourceEntry add = new ResourceEntry(dependency, entry, path);
            add.refresh(path);

            // The array grows by one, and the sort then moves the new entry to its place by path.
            ResourceEntry[] newEntries = Arrays.copyOf(entry.getChildren(), entry.getChildren().length + 1);
            newEntries[entry.getChildren().length] = add;

            Arrays.sort(newEntries, ENTRY_COMPARATOR);

            entry.setChildren(newEntries);
            if (entry == root) {
                childEntryMap.put(add.getPath(), add);
            }
        }
    }

    /**
     * For "a/b/c" the prefixes are "a", "a/b" and "a/b/c". ReadLeaf and ReadArch take read locks
     * on all of them, ModLeaf takes read locks on the ancestors and a write lock on the full path,
     * and ModArch takes write locks on all. Because locks are always collected from the outermost
     * prefix inward, every caller acquires them in the same order. Since "".split("/") yields one
     * empty segment, ROOT_PATH locks come from lockMap under key ""; rootLock is used only when
     * split yields no segments, as for "/".
     */
    private ArchLock getLock(String path, Mod mod) {
        String[] paths = split(path);

        List<Lock> locks = new ArrayList<Lock>();

        ReadWriteLock current;
        String tempPath;

        switch (mod) {
            case ReadLeaf:
            case ReadArch:
                if (paths.length == 0) {
                    locks.add(rootLock.readLock());
                    break;
                }
                for (int i = 0; i < paths.length; i++) {
                    tempPath = pathJoin(ArrayUtils.subarray(paths, 0, i + 1));
                    current = lockMap.get(tempPath);
                    if (current == null) {
                        // putIfAbsent followed by a second get makes racing threads share
                        // whichever lock was stored first.
                        lockMap.putIfAbsent(tempPath, new ReentrantReadWriteLock());
                        current = lockMap.get(tempPath);
                    }
                    locks.add(current.readLock());
                }
                break;
            case ModLeaf:
                if (paths.length == 0) {
                    locks.add(rootLock.readLock());
                    break;
                }
                for (int i = 0; i < paths.length; i++) {
                    tempPath = pathJoin(ArrayUtils.subarray(paths, 0, i + 1));
                    current = lockMap.get(tempPath);
                    if (current == null) {
                        lockMap.putIfAbsent(tempPath, new ReentrantReadWriteLock());
                        current = lockMap.get(tempPath);
                    }
                    // Only the prefix as long as the whole path gets the write lock; shorter
                    // prefixes are ancestors.
                    if (tempPath.length() < path.length()) {
                        locks.add(current.readLock());
                    } else {
                        locks.add(current.writeLock());
                    }
                }
                break;
            case ModArch:
                if (paths.length == 0) {
                    locks.add(rootLock.writeLock());
                    break;
                }
                for (int i = 0; i < paths.length; i++) {
                    tempPath = pathJoin(ArrayUtils.subarray(paths, 0, i + 1));
                    current = lockMap.get(tempPath);
                    if (current == null) {
                        lockMap.putIfAbsent(tempPath, new ReentrantReadWriteLock());
                        current = lockMap.get(tempPath);
                    }
                    locks.add(current.writeLock());
                }
                break;
            default:
                break;
        }

        return new ArchLock(locks.toArray(new Lock[0]));
    }

    /**
     * A leading empty part is skipped instead of producing a leading slash: {"", "a"} gives "a"
     * and {"a", "b"} gives "a/b"; no parts give the root path.
     */
    private static String pathJoin(String... paths) {
        if (ArrayUtils.isEmpty(paths)) {
            return ROOT_PATH;
        }
        String result = paths[0];
        for (int i = 1; i < paths.length; i++) {
            if (StringUtils.isNotEmpty(result)) {
                result = result.concat("/").concat(paths[i]);
            } else {
                result = paths[i];
            }
        }

        return result;
    }

    /**
     * Stops the pool, empties the top-level map and stops the subclass's monitor, in that order.
     */
    @Override
    public void destroy() {
        initPool.shutdown();
        childEntryMap.clear();
        getMonitor().stop();
    }

    /**
     * Returns the live list, so changes made by the caller are visible to this class.
     */
    protected List<ResourceAlterationObserver> getObservers() {
        return observers;
    }

    /**
     * Acts as one lock over several: it locks in array order, from outermost prefix to full path,
     * and unlocks in reverse order. tryLock tries every lock and returns true only if all of them
     * succeeded.
     */
    private static class ArchLock implements Lock, Serializable {

        private final transient Lock[] locks;

        ArchLock(Lock[] locks) {
            this.locks = locks;
        }

        @Override
        public void lock() {
            for (Lock lock : locks) {
                lock.lock();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            for (Lock lock : locks) {
                lock.lockInterruptibly();
            }
        }

        @Override
        public boolean tryLock() {
            boolean result = true;
            for (Lock lock : locks) {
                result &= lock.tryLock();
            }

            return result;
        }

        @Override
        public boolean tryLock(long time, @NotNull TimeUnit timeUnit) throws InterruptedException {
            boolean result = true;
            for (Lock lock : locks) {
                result &= lock.tryLock(time, timeUnit);
            }

            return result;
        }

        @Override
        public void unlock() {
            for (int i = locks.length - 1; i >= 0; i--) {
                locks[i].unlock();
            }
        }

        @Override
        @NotNull
        public Condition newCondition() {
            // Conditions are not available on a composite lock.
            throw new UnsupportedOperationException("newCondition is not supported.");
        }
    }

    /**
     * Selects which kind of lock getLock builds for each prefix; ReadLeaf and ReadArch produce the
     * same read locks.
     */
    private enum Mod implements Serializable {
        /**
         * 修改某一个资源点
         */
        ModLeaf,
        /**
         * 修改树结构
         */
        ModArch,
        /**
         * 读取某一个资源点
         */
        ReadLeaf,
        /**
         * 读取资源树结构
         */
        ReadArch,
    }

}
