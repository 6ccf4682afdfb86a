/*
 * Runs a manual scan over a fixed set of resource observers when asked, rather than watching in
 * the background. start, check and run all lead to one guarded scan: a volatile running flag, set
 * inside a synchronized block, lets only one scan proceed at a time, and overlapping calls are
 * logged and dropped. During the scan, a shared counting listener is attached to each observer
 * whose directory needs caching, then detached, and it logs how many created, deleted and changed
 * entries were found. stop destroys every observer.
 */
package com.fr.io.arch;

import com.fr.io.base.ResourcePaths;
import com.fr.io.base.arch.ModificationMonitorProvider;
import com.fr.io.monitor.BaseResourceAlterationListener;
import com.fr.io.monitor.ResourceAlterationListener;
import com.fr.io.monitor.ResourceAlterationObserver;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 当架构配置为手动监控目录修改时，使用该类进行监控
 */
public class ManualModificationMonitor implements ModificationMonitorProvider {


    /**
     * Built with no observers, so a scan on it only writes the start and finish log lines.
     */
    public static final ManualModificationMonitor EMPTY =
            new ManualModificationMonitor();

    /**
     * Copy-on-write list, so scans and stop can iterate it while another thread adds to it without
     * a ConcurrentModificationException.
     */
    private final List<ResourceAlterationObserver> observers =
            new CopyOnWriteArrayList<ResourceAlterationObserver>();

    /**
     * True only while a scan is in progress; it is read and set under the monitor lock and cleared
     * only by the call that set it.
     */
    private volatile boolean running = false;

    // 统计数量的 Listener
    private final ResourceAlterationListener counter = new AlterationRegister();

    /**
     * Observers are copied into the list in the given order, which is the order they are scanned
     * in.
     */
    public ManualModificationMonitor(ResourceAlterationObserver... observers) {
        Collections.addAll(this.observers, observers);
    }

    @Override
    public void start() {
        // Starting does no background work here; it performs one immediate scan.
        check();
    }

    @Override
    public void stop() {
        // running marks a scan in progress only, so a stop after start has returned still
        // destroys the observers.
        for (ResourceAlterationObserver observer : observers) {
            observer.destroy();
        }
    }

    @Override
    public void check() {
        run();
    }

    /**
     * 遍历所有的Observer，检查是否新增/删除/修改目录和文件，如果有则通知监听器
     */
    @Override
    public void run() {
        // Records whether this call took the running flag, so that a call rejected as overlapping
        // does not clear the flag of the scan still in progress.
        boolean claimed = false;
        try {
            // An overlapping call fails here, and the catch below only logs the
            // IllegalStateException; only the call that set running clears it.
            synchronized (this) {
                if (running) {
                    throw new IllegalStateException("Monitor is already running, please wait!");
                }
                running = claimed = true;
            }
            checkAndNotify();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        } finally {
            if (claimed) {
                running = false;
            }
        }
    }

    /**
     * 遍历所有的搜索资源目录的下资源，计算数量，并输出
     */
    private void checkAndNotify() {
        FineLoggerFactory.getLogger().info("Resource Manual Modification Monitor is running.");
        for (ResourceAlterationObserver observer : observers) {
            // Only directories that ResourcePaths.needCache accepts are scanned; for other
            // observers neither checkAndNotify nor the counter is used.
            if (ResourcePaths.needCache(observer.getDirectory())) {
                // The counter is attached just for this observer's scan and removed right after,
                // so its totals cover one directory at a time.
                observer.addListener(counter);
                observer.checkAndNotify();
                observer.removeListener(counter);
            }
        }
        FineLoggerFactory.getLogger().info("Resource Manual Modification Monitor completed.");
    }

    /**
     * Counts alteration events for one observer scan; onStart sets the totals to zero and onStop
     * logs them.
     */
    private static final class AlterationRegister extends BaseResourceAlterationListener {

        final AtomicInteger createdCount = new AtomicInteger(0);
        final AtomicInteger deletedCount = new AtomicInteger(0);
        final AtomicInteger changedCount = new AtomicInteger(0);

        @Override
        public void onStart(ResourceAlterationObserver observer) {
            // Zeroing here keeps the previous directory's totals out of this one, since a single
            // instance is reused for every observer.
            createdCount.set(0);
            deletedCount.set(0);
            changedCount.set(0);
        }

        @Override
        public void onStop(ResourceAlterationObserver observer) {
            // For example, a scan that reports two new files and one change logs "Found 2 created,
            // 0 deleted, 1 changed."
            FineLoggerFactory.getLogger().info("Scan directory {} completed." +
                            " Found {} created, {} deleted, {} changed.",
                    observer.getDirectory(), createdCount.get(), deletedCount.get(), changedCount.get());
        }

        @Override
        public void onFileCreate(String path) {
            createdCount.getAndIncrement();
        }

        @Override
        public void onFileChange(String path) {
            changedCount.getAndIncrement();
        }

        @Override
        public void onFileDelete(String path) {
            deletedCount.getAndIncrement();
        }
    }

}
