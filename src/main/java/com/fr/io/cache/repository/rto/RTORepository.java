/*
 * Routes every repository call to the normal cached repository while the sub repository answers,
 * and to a cache-only full repository once a ConnectionException marks it unhealthy. Writes,
 * creations and deletes made while unhealthy go to the full repository and are also recorded by
 * path in a shared map. At construction a fork-join pool walks the sub repository's cacheable
 * paths and loads each file into the shared Ehcache, pausing on a shared lock while unhealthy. A
 * check every 3 seconds probes the sub repository, restores health, wakes paused caching tasks and
 * replays the recorded operations in order.
 */
package com.fr.io.cache.repository.rto;

import com.fr.concurrent.FineExecutors;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.io.base.ResourcePaths;
import com.fr.io.base.exception.ConnectionException;
import com.fr.io.cache.ehcache.element.ResourceElement;
import com.fr.io.cache.repository.EhCacheRepository;
import com.fr.io.cache.repository.IntegralEhCacheRepository;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.third.net.sf.ehcache.Ehcache;
import com.fr.workspace.resource.ResourceIOException;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 子仓库不可用时改用完整缓存读写，并记录写操作，待子仓库恢复后回放
 */
public class RTORepository extends BaseResourceRepository {
    /**
     * Answers from the cache alone; it is built over the same resourceCache that normal uses and
     * that the background caching fills.
     */
    private final IntegralEhCacheRepository full;
    private final EhCacheRepository normal;
    private final ResourceRepository sub;
    private final Ehcache resourceCache;
    /**
     * One thread runs CheckSubStatus, so health probes and replays never overlap.
     */
    private final ScheduledExecutorService checkExecutor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("RTO_CHECK_THREAD"));
    private final ForkJoinPool cachingPool = FineExecutors.newForkJoinPool("RTO_CACHE_THREAD");
    /**
     * Insertion order (accessOrder false) fixes the replay order, and putting an existing key
     * replaces its record but keeps its first position: write(a), write(b), delete(a) replays
     * DELETE a, then WRITE b.
     */
    private final Map<String, Record> records = new LinkedHashMap<>(1000, 0.75f, false);
    /**
     * Volatile so request threads see a change made by the check thread without taking a lock.
     */
    private volatile boolean isHealthy = true;
    /**
     * Caching tasks load under this monitor and wait on it while unhealthy; a false-to-true change
     * in setHealthy calls notifyAll on it.
     */
    private final Object lock = new Object();

    /**
     * Takes the sub repository, cache and work root from normal; init starts the background
     * caching and checks before the constructor returns.
     */
    public RTORepository(String repoName, EhCacheRepository normal) {
        super(repoName, normal.getWorkRoot());
        this.normal = normal;
        this.sub = normal.getSub();
        this.resourceCache = normal.getResourceCache();
        full = new IntegralEhCacheRepository(repoName, normal.getWorkRoot(), resourceCache);
        init();
    }

    private void init() {
        Record.setCache(resourceCache);
        Record.setSub(sub);
        FineLoggerFactory.getLogger().info("All resources will be cached silently.");
        for (String cacheablePath : ResourcePaths.getCacheablePaths()) {
            // Each cacheable path under the sub's work root starts as a directory action, and the
            // pool forks its subtree from there.
            cachingPool.execute(new CacheAction(this.sub, StableUtils.pathJoin(this.sub.getWorkRoot(), cacheablePath), true));
        }
        // First probe after 3 seconds, then one every 3 seconds.
        checkExecutor.scheduleAtFixedRate(new CheckSubStatus(), 3, 3, TimeUnit.SECONDS);
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public FineFileEntry getEntry(String path) {
        try {
            if (isHealthy()) {
                return normal.getEntry(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.getEntry(path);
    }

    @Override
    public FineFileEntry[] listEntry(String path) {
        try {
            if (isHealthy()) {
                return normal.listEntry(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.listEntry(path);
    }

    @Override
    public URL getResource(String path) {
        try {
            if (isHealthy()) {
                return normal.getResource(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.getResource(path);
    }

    @Override
    public InputStream read(String path) throws ResourceIOException {
        try {
            if (isHealthy()) {
                return normal.read(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.read(path);
    }

    @Override
    public void write(String path, byte[] bytes) {
        try {
            if (isHealthy()) {
                normal.write(path, bytes);
                return;
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        full.write(path, bytes);
        // Recorded after full.write so the cache already holds the bytes that replay will send.
        record(path, Record.of(path, Record.OP.WRITE));
    }

    @Override
    public boolean createFile(String path) {
        try {
            if (isHealthy()) {
                return normal.createFile(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        boolean createFile = full.createFile(path);
        // Recorded whether or not full.createFile returned true.
        record(path, Record.of(path, Record.OP.NEWFILE));
        return createFile;
    }

    @Override
    public boolean createDirectory(String path) {
        try {
            if (isHealthy()) {
                return normal.createDirectory(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        boolean createDirectory = full.createDirectory(path);
        record(path, Record.of(path, Record.OP.MKDIR));
        return createDirectory;
    }

    @Override
    public boolean delete(String path) {
        try {
            if (isHealthy()) {
                return normal.delete(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        boolean delete = full.delete(path);
        record(path, Record.of(path, Record.OP.DELETE));
        return delete;
    }

    @Override
    public boolean exist(String path) {
        try {
            if (isHealthy()) {
                return normal.exist(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.exist(path);
    }

    @Override
    public String[] list(String path, Filter<String> filter) {
        try {
            if (isHealthy()) {
                return normal.list(path, filter);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.list(path, filter);
    }

    @Override
    public boolean isDirectory(String path) {
        try {
            if (isHealthy()) {
                return normal.isDirectory(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.isDirectory(path);
    }

    @Override
    public long lastModified(String path) {
        try {
            if (isHealthy()) {
                return normal.lastModified(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.lastModified(path);
    }

    @Override
    public long length(String path) {
        try {
            if (isHealthy()) {
                return normal.length(path);
            }
        } catch (ConnectionException e) {
            setHealthy(false);
        }
        return full.length(path);
    }

    @Override
    public void shutDown() {
        try {
            cachingPool.shutdownNow();
            checkExecutor.shutdownNow();
            normal.shutDown();
            full.shutDown();
            records.clear();
            Record.setSub(null);
            Record.setCache(null);
            FineLoggerFactory.getLogger().info("{} stopped.", getRepoName());
        } catch (Exception e) {
        }
    }

    @Override
    public String getIdentity() {
        return "RTO";
    }

    private void record(String path, Record record) {
        // Example: write(a), then delete(a) while offline, leaves only DELETE for a to replay.
        // Request threads record while the check thread replays, both holding records.
        synchronized (records) {
            records.put(path, record);
        }
    }

    private boolean isHealthy() {
        return isHealthy;
    }

    /**
     * Logs on every call, even when the state is unchanged. Only a false-to-true change wakes
     * waiting caching tasks; notifyAll must run while holding the lock's monitor.
     */
    private void setHealthy(boolean healthy) {
        try {
            if (healthy) {
                FineLoggerFactory.getLogger().info(sub.getRepoName() + " comes back online finally.");
                if (!isHealthy) {
                    this.isHealthy = true;
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            } else {
                FineLoggerFactory.getLogger().error(sub.getRepoName() + " is offline, please recovery as soon as possible.");
                if (isHealthy) {
                    this.isHealthy = false;
                }
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }

    /**
     * Walks the same cacheable paths as CacheAction, but depth-first on a single thread.
     */
    private class ResourceCacheTask implements Runnable {
        @Override
        public void run() {
            FineLoggerFactory.getLogger().info("All resources would be cached in background...");
            cacheResources();
        }

        private void cacheResources() {
            FineLoggerFactory.getLogger().debug("Start adding resources to cache.");
            String workRoot = sub.getWorkRoot();
            for (String cacheablePath : ResourcePaths.getCacheablePaths()) {
                addResourceToCache(sub, StableUtils.pathJoin(workRoot, cacheablePath), true);
            }

            FineLoggerFactory.getLogger().debug("All resources are added to cache.");
        }

        /**
         * Directories recurse into each child, with isDirectory deciding the child's kind; files
         * are read and put into the cache quietly, then the stream is closed. The recursion
         * re-enters the lock it already holds.
         */
        private void addResourceToCache(ResourceRepository repository, String path, boolean isDir) {
            try {
                synchronized (lock) {
                    if (!isHealthy()) {
                        FineLoggerFactory.getLogger().info("Oops.....");
                        lock.wait();
                        FineLoggerFactory.getLogger().info("Continue cache resource");
                    }
                    if (isDir) {
                        String[] children = repository.list(path);
                        if (!ArrayUtils.isEmpty(children)) {
                            for (String child : children) {
                                String childPath = StableUtils.pathJoin(path, child);
                                addResourceToCache(repository, childPath, repository.isDirectory(childPath));
                            }
                        }
                        return;
                    }
                    InputStream content = repository.read(path);
                    resourceCache.putQuiet(ResourceElement.create(path, content));
                    ResourceIOUtils.close(content);
                }

            } catch (ConnectionException e) {
                // The rest of this subtree is skipped rather than retried.
                setHealthy(false);
            } catch (IllegalStateException e) {
                FineLoggerFactory.getLogger().warn(e.getMessage());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    private class CheckSubStatus implements Runnable {
        @Override
        public void run() {
            try {
                // Probes the sub repository through normal; reaching the work root's entry counts
                // as healthy.
                normal.getEntry(normal.getWorkRoot());
                if (!isHealthy()) {
                    setHealthy(true);
                }
            } catch (ConnectionException e) {
                setHealthy(false);
            } catch (Exception e) {
                // Any other failure leaves the status as it is; escaping run, it would cancel
                // every later check.
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }

            // Records replay in map order. Each is removed only after it succeeds. On a
            // ConnectionException, or any other failure, the loop stops, so the failed record and
            // all after it stay, in the same order, for the next run.
            synchronized (records) {
                // Replay runs only if the probe above left the repository healthy.
                if (isHealthy && !records.isEmpty()) {
                    FineLoggerFactory.getLogger().debug("Recovery recorded operations now...");
                    Iterator<Record> iterator = records.values().iterator();
                    while (iterator.hasNext()) {
                        try {
                            iterator.next().recovery();

                        } catch (ConnectionException e) {
                            setHealthy(false);
                            FineLoggerFactory.getLogger().error("Recovery failed! the REST recorded operations would be recovered next time.");
                            break;
                        } catch (Exception e) {
                            FineLoggerFactory.getLogger().error(e.getMessage(), e);
                            break;
                        }
                        iterator.remove();
                    }
                    FineLoggerFactory.getLogger().debug("Recovery recorded operations completed!");
                }
            }
        }
    }

    /**
     * Fork-join form of the caching walk: a directory forks one action per child and then waits
     * for all of them, while a file is read into the cache.
     */
    private class CacheAction extends RecursiveAction {
        private ResourceRepository subRepo;
        private String path;
        private boolean isDir;

        public CacheAction(ResourceRepository subRepo, String path, boolean isDir) {
            this.subRepo = subRepo;
            this.path = path;
            this.isDir = isDir;
        }

        @Override
        protected void compute() {
            try {
                List<CacheAction> actions = new ArrayList<CacheAction>();
                synchronized (lock) {
                    // Waits only while unhealthy; setHealthy(true) releases it.
                    if (!isHealthy()) {
                        FineLoggerFactory.getLogger().info("Oops.....");
                        lock.wait();
                        FineLoggerFactory.getLogger().info("Continue cache resource");
                    }
                    if (isDir) {
                        String[] children = subRepo.list(path);
                        if (!ArrayUtils.isEmpty(children)) {
                            for (String child : children) {
                                String childPath = StableUtils.pathJoin(path, child);
                                CacheAction action = new CacheAction(subRepo, childPath, subRepo.isDirectory(childPath));
                                actions.add(action);
                                // Forked children block on the lock until this action leaves the
                                // synchronized block.
                                action.fork();
                            }
                        }
                    } else {
                        InputStream content = subRepo.read(path);
                        resourceCache.putQuiet(ResourceElement.create(path, content));
                        ResourceIOUtils.close(content);
                    }
                }
                // Joining happens outside the lock, since children need it to run; joining while
                // holding it would leave parent and children waiting on each other.
                if (!actions.isEmpty()) {
                    for (CacheAction action : actions) {
                        action.join();
                    }
                }
            } catch (ConnectionException e) {
                // Children already forked keep running on their own; only this action's remaining
                // work is abandoned.
                setHealthy(false);
            } catch (CancellationException e) {
                // join throws this when shutdownNow cancels the pool's tasks.
                FineLoggerFactory.getLogger().info("Active cache is cancelled");
            } catch (IllegalStateException e) {
                FineLoggerFactory.getLogger().warn(e.getMessage(), e);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }
}
