/*
 * start registers each cached resource directory and every subdirectory with one WatchService,
 * then starts a daemon thread whose run blocks on take. check instead drains the keys already
 * queued, on the caller's thread. Each key goes through handle to onCreate, onModify or onDelete,
 * which compare with the architecture before firing. stop closes the service, and the blocked take
 * then ends the thread.
 */
package com.fr.io.base.watch;

import com.fr.event.Event;
import com.fr.event.EventDispatcher;
import com.fr.io.SyncCacheContext;
import com.fr.io.arch.ResourceArchitecture;
import com.fr.io.base.ResourcePaths;
import com.fr.io.base.arch.DiffElement;
import com.fr.io.base.arch.ModificationEvent;
import com.fr.io.base.arch.ModificationMonitorProvider;
import com.fr.io.cache.ehcache.element.ResourceElementKey;
import com.fr.io.filter.IgnoredFileFilter;
import com.fr.io.monitor.ResourceEntry;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Watches the cached resource directories of the architecture's repository on the local disk with
 * the JDK's WatchService. A file created, changed or deleted behind the program's back is put into
 * the architecture, its cache entry is dropped, and a ModificationEvent is fired. Changes the
 * program made itself through the architecture barrier are already in the architecture and are
 * not reported again.
 */
public class ResourceWatcher implements ModificationMonitorProvider {

    private static final Filter<String> IGNORED = new IgnoredFileFilter();

    private final ResourceArchitecture architecture;
    private volatile WatchService watchService;
    private Path root;

    public ResourceWatcher(ResourceArchitecture architecture) {
        this.architecture = architecture;
    }

    @Override
    public synchronized void start() {
        // A second start while running does nothing, so there is at most one service and one
        // thread at a time.
        if (watchService != null) {
            return;
        }
        try {
            root = Paths.get(architecture.getDependency().getWorkRoot()).toAbsolutePath();
            watchService = FileSystems.getDefault().newWatchService();
            for (String path : ResourcePaths.getResourcePaths()) {
                Path dir = root.resolve(path);
                // Only directories marked as cached that exist on disk are watched; one created
                // later is picked up only when start runs again after stop.
                if (ResourcePaths.needCache(path) && Files.isDirectory(dir)) {
                    register(dir);
                }
            }
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return;
        }
        Thread thread = new Thread(this, "ResourceWatcher");
        thread.setDaemon(true);
        thread.start();
        FineLoggerFactory.getLogger().info("Resource watcher is watching {}.", root);
    }

    @Override
    public synchronized void stop() {
        if (watchService == null) {
            return;
        }
        try {
            watchService.close();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        watchService = null;
    }

    /**
     * Handles the changes already seen and returns without waiting for more.
     */
    @Override
    public void check() {
        // The field is read once into a local, so a stop that nulls it cannot cause a
        // NullPointerException between the test and poll.
        WatchService service = watchService;
        if (service == null) {
            return;
        }
        WatchKey key;
        while ((key = service.poll()) != null) {
            handle(key);
        }
    }

    @Override
    public void run() {
        WatchService service = watchService;
        try {
            // service is never reassigned, so the loop ends only through the exception take throws
            // once stop closes the service, or through an interrupt.
            while (service != null) {
                handle(service.take());
            }
        } catch (ClosedWatchServiceException e) {
            FineLoggerFactory.getLogger().info("Resource watcher stopped.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(WatchKey key) {
        Path dir = (Path) key.watchable();
        for (WatchEvent<?> event : key.pollEvents()) {
            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                FineLoggerFactory.getLogger().warn("Too many changes in {}, some are missed.", dir);
                continue;
            }
            Path file = dir.resolve((Path) event.context());
            // accept returning false marks a name to ignore; such events are skipped.
            if (!IGNORED.accept(file.getFileName().toString())) {
                continue;
            }
            try {
                // Any other kind is taken as a delete, since directories are registered for
                // create, modify and delete only, and overflow is handled above.
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                    onCreate(file);
                } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                    onModify(toKey(file));
                } else {
                    onDelete(toKey(file));
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
        // Without reset the key is never queued again and later changes in this directory would go
        // unseen.
        key.reset();
    }

    private void onCreate(Path file) throws IOException {
        String key = toKey(file);
        // known is read before add, so a file the program already put into the architecture gives
        // no CREATED event.
        boolean known = architecture.get(key) != null;
        architecture.add(key);
        if (Files.isDirectory(file)) {
            // Files may land in a new directory before it is watched, so they are looked for now.
            register(file);
            File[] children = file.toFile().listFiles();
            if (children != null) {
                for (File child : children) {
                    if (IGNORED.accept(child.getName())) {
                        onCreate(child.toPath());
                    }
                }
            }
        } else if (!known) {
            FineLoggerFactory.getLogger().info("Resource {} is created.", key);
            fire(ModificationEvent.CREATED, DiffElement.CREATE, key);
        }
    }

    private void onModify(String key) {
        ResourceEntry entry = architecture.get(key);
        if (entry == null) {
            architecture.add(key);
            entry = architecture.get(key);
        } else if (!architecture.refresh(key)) {
            return;
        }
        // Directories are kept in the architecture but their changes are never reported.
        if (entry != null && !entry.isDirectory()) {
            FineLoggerFactory.getLogger().info("Resource {} is changed.", key);
            SyncCacheContext.invalidateCache(ResourceElementKey.createFromKey(key), false);
            fire(ModificationEvent.UPDATED, DiffElement.UPDATE, key);
        }
    }

    private void onDelete(String key) {
        // A delete the program made itself has already removed the path, so no second event is
        // fired.
        if (architecture.get(key) == null) {
            return;
        }
        architecture.remove(key);
        FineLoggerFactory.getLogger().info("Resource {} is deleted.", key);
        SyncCacheContext.invalidateCache(ResourceElementKey.createFromKey(key), false);
        fire(ModificationEvent.DELETED, DiffElement.REMOVE, key);
    }

    private void fire(Event<DiffElement> event, int type, String key) {
        byte[] data = type == DiffElement.REMOVE ? null
                : architecture.getDependency().readFully(root.resolve(key).toString());
        EventDispatcher.fire(event, new DiffElement(type, key, data));
    }

    private void register(Path dir) throws IOException {
        Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes attrs) throws IOException {
                // The starting directory is always registered; any other directory with an ignored
                // name is skipped together with everything below it.
                if (!path.equals(dir) && !IGNORED.accept(path.getFileName().toString())) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                // Watching is not recursive, so each subdirectory needs its own registration here.
                path.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private String toKey(Path file) {
        // Backslashes become slashes, so on Windows "reportlets\a.cpt" becomes the key
        // "reportlets/a.cpt".
        return root.relativize(file).toString().replace('\\', '/');
    }
}
