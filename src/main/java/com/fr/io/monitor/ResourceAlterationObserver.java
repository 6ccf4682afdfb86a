/*
 * Watches a directory tree in a ResourceRepository by keeping a snapshot of ResourceEntry nodes
 * and comparing it against a fresh listing on each check. initialize builds the baseline tree from
 * the root. Each checkAndNotify call then walks the old children and the new filtered, path-sorted
 * listing side by side. For every difference it fires create, change or delete events to the
 * listeners, bracketed by onStart and onStop. It then replaces each parent's children with the new
 * array, so the next check compares against this result.
 */
package com.fr.io.monitor;

import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Monitor all files in a resource directory.
 *
 */
public class ResourceAlterationObserver implements Serializable {
    /**
     * Shared zero-length array: it is the "nothing listed" value, and it is the toArray target,
     * which returns it as-is for an empty list.
     */
    private static final FineFileEntry[] EMPTY_FINE_FILE_ENTRIES = new FineFileEntry[0];
    /**
     * Plain natural string order. The merge in checkAndNotify uses it to compare snapshot paths
     * with listed entry paths.
     */
    private static final transient Comparator<String> COMPARATOR = new Comparator<String>() {
        public int compare(String o1, String o2) {
            return o1.compareTo(o2);
        }
    };
    /**
     * Sorts listings by each entry's own path. The merge compares joined entry paths, so it
     * assumes this order matches theirs.
     */
    private static final transient Comparator<FineFileEntry> FINE_FILE_ENTRY_COMPARATOR = new Comparator<FineFileEntry>() {
        public int compare(FineFileEntry o1, FineFileEntry o2) {
            return o1.getPath().compareTo(o2.getPath());
        }
    };
    /**
     * Taken from the root entry, so listings and existence checks hit the same repository the
     * snapshot was built from.
     */
    private final transient ResourceRepository dependency;
    /**
     * Copy-on-write, so a listener added or removed during a notification loop does not disturb
     * the iteration in progress.
     */
    private final transient List<ResourceAlterationListener> listeners =
            new CopyOnWriteArrayList<ResourceAlterationListener>();
    /**
     * Root of the snapshot tree. Its children are swapped out by every check.
     */
    private final ResourceEntry rootEntry;
    /**
     * Applied to entry names only. When it is null, every entry is accepted.
     */
    private final Filter<String> filter;

    public ResourceAlterationObserver(ResourceRepository dependency, String directoryName) {
        this(dependency, directoryName, null);
    }

    public ResourceAlterationObserver(ResourceRepository dependency, String directoryName, Filter<String> filter) {
        this(new ResourceEntry(dependency, directoryName), filter);
    }

    /**
     * Rejects a null root or a root with an empty path, because every listing and path join starts
     * from that path.
     */
    public ResourceAlterationObserver(ResourceEntry rootEntry, Filter<String> filter) {
        if (rootEntry == null) {
            throw new IllegalArgumentException("Root entry is missing");
        }
        if (StringUtils.isEmpty(rootEntry.getPath())) {
            throw new IllegalArgumentException("Root directory is missing");
        }
        this.rootEntry = rootEntry;
        this.dependency = rootEntry.getDependency();
        this.filter = filter;
    }

    public String getDirectory() {
        return rootEntry.getPath();
    }

    public void addListener(ResourceAlterationListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(ResourceAlterationListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public Iterable<ResourceAlterationListener> getListeners() {
        return listeners;
    }

    /**
     * Refreshes the root's own metadata, then recursively builds the whole child tree. No events
     * are fired while doing so.
     */
    public void initialize() {
        rootEntry.refresh(rootEntry.getPath());
        ResourceEntry[] children = doListFiles(rootEntry.getPath(), rootEntry);
        rootEntry.setChildren(children);
    }

    public void destroy() {
    }

    /**
     * Handles three cases. If the root exists in the repository, the snapshot is compared with a
     * new listing. If the root is gone but the snapshot still marks it as existing, it is compared
     * with an empty listing, which reports every child as deleted. Otherwise nothing is compared
     * and listeners only get onStart and onStop.
     */
    public void checkAndNotify() {
        for (ResourceAlterationListener listener : listeners) {
            listener.onStart(this);
        }
        String path = rootEntry.getPath();
        if (dependency.exist(getDependencyPath(path))) {
            checkAndNotify(rootEntry, rootEntry.getChildren(), listFile(path));
        } else if (rootEntry.isExists()) {
            checkAndNotify(rootEntry, rootEntry.getChildren(), EMPTY_FINE_FILE_ENTRIES);
        }
        for (ResourceAlterationListener listener : listeners) {
            listener.onStop(this);
        }
    }

    /**
     * Merge of two path-sorted sequences. Example: previous [a, c] and files [a, b, c]. a matches
     * file 0. For c, file b sorts first, so b is created, then c matches file 2. Previous [a, b]
     * against files [b] deletes a and matches b.
     */
    private void checkAndNotify(ResourceEntry parent, ResourceEntry[] previous, FineFileEntry[] files) {
        int c = 0;
        // Each file advances c exactly once, so every slot of current is filled exactly once.
        ResourceEntry[] current = files.length > 0 ? new ResourceEntry[files.length] : ResourceEntry.EMPTY_ENTRIES;
        for (ResourceEntry previousEntry : previous) {
            // Listed files that sort before the current snapshot entry were not seen before, so
            // they are new.
            while (c < files.length && COMPARATOR.compare(previousEntry.getPath(), getEntryPath(parent, files[c])) > 0) {
                current[c] = createResourceEntry(parent, files[c]);
                doCreate(current[c]);
                c++;
            }
            if (c < files.length && COMPARATOR.compare(previousEntry.getPath(), getEntryPath(parent, files[c])) == 0) {
                doMatch(previousEntry, getEntryPath(parent, files[c]));
                // Recurses using the matched entry's own listing. For a plain file, listFile
                // returns an empty array, so the recursion finds nothing.
                checkAndNotify(previousEntry, previousEntry.getChildren(), listFile(files[c]));
                current[c] = previousEntry;
                c++;
            } else {
                // The recursion with an empty listing runs first, so nested entries are reported
                // deleted before their parent.
                checkAndNotify(previousEntry, previousEntry.getChildren(), EMPTY_FINE_FILE_ENTRIES);
                doDelete(previousEntry);
            }
        }
        // Files left after the last snapshot entry sort beyond it and are all new.
        for (; c < files.length; c++) {
            current[c] = createResourceEntry(parent, files[c]);
            doCreate(current[c]);
        }
        // Stores the new children as the baseline for the next check.
        parent.setChildren(current);
    }

    /**
     * A strict parent makes the new entry refresh itself through a lookup. Otherwise the entry
     * copies existence, type, timestamp and size straight from the listing. For a directory, the
     * whole subtree is built at once.
     */
    private ResourceEntry createResourceEntry(ResourceEntry parent, FineFileEntry file) {
        String entryPath = getEntryPath(parent, file);
        ResourceEntry entry = parent.newChildInstance(entryPath);
        if (parent.isStrict()) {
            entry.refresh(entryPath);
        } else {
            entry.setExists(true);
            entry.setDirectory(file.isDirectory());
            entry.setLastModified(file.getTimestamp());
            entry.setLength(file.getSize());
        }
        if (file.isDirectory()) {
            entry.setChildren(doListFiles(entryPath, entry));
        } else {
            entry.setChildren(ResourceEntry.EMPTY_ENTRIES);
        }
        return entry;
    }

    /**
     * Builds child entries in listing order, which is sorted and filtered by listFile, recursing
     * into subdirectories.
     */
    private ResourceEntry[] doListFiles(String directory, ResourceEntry parent) {
        FineFileEntry[] files = listFile(directory);
        ResourceEntry[] children = files.length > 0 ? new ResourceEntry[files.length] : ResourceEntry.EMPTY_ENTRIES;
        for (int i = 0; i < files.length; i++) {
            children[i] = createResourceEntry(parent, files[i]);
        }
        return children;
    }

    /**
     * Notifies the entry first, then its children depth-first. A new directory is therefore
     * announced before anything inside it.
     */
    private void doCreate(ResourceEntry entry) {
        for (ResourceAlterationListener listener : listeners) {
            if (entry.isDirectory()) {
                listener.onDirectoryCreate(entry.getPath());
            } else {
                listener.onFileCreate(entry.getPath());
            }
        }
        ResourceEntry[] children = entry.getChildren();
        for (ResourceEntry child : children) {
            doCreate(child);
        }
    }

    /**
     * Events fire only when entry.refresh(path) returns true. The freshly joined path is passed
     * rather than the entry's stored one.
     */
    private void doMatch(ResourceEntry entry, String path) {
        if (entry.refresh(path)) {
            for (ResourceAlterationListener listener : listeners) {
                if (entry.isDirectory()) {
                    listener.onDirectoryChange(path);
                } else {
                    listener.onFileChange(path);
                }
            }
        }
    }

    /**
     * Only notifies. Nested entries were already reported by the caller's recursion with an empty
     * listing.
     */
    private void doDelete(ResourceEntry entry) {
        for (ResourceAlterationListener listener : listeners) {
            if (entry.isDirectory()) {
                listener.onDirectoryDelete(entry.getPath());
            } else {
                listener.onFileDelete(entry.getPath());
            }
        }
    }

    /**
     * The root-level listing resolves the path under the work root. The nested overload uses the
     * entry's own path. Both return filtered names sorted by path; a null filter accepts all.
     */
    private FineFileEntry[] listFile(String path) {
        String dependencyPath = getDependencyPath(path);
        FineFileEntry[] files = dependency.listEntry(dependencyPath);
        List<FineFileEntry> fileList = new ArrayList<FineFileEntry>();
        for (FineFileEntry file : files) {
            if (filter == null || filter.accept(file.getName())) {
                fileList.add(file);
            }
        }
        // The sort is required: checkAndNotify's merge depends on both sequences being in the same
        // order.
        Collections.sort(fileList, FINE_FILE_ENTRY_COMPARATOR);
        return fileList.toArray(EMPTY_FINE_FILE_ENTRIES);
    }

    private FineFileEntry[] listFile(FineFileEntry dir) {
        // Anything that is not a directory yields an empty listing, which makes matched plain
        // files have no children.
        if (dir.isDirectory()) {
            FineFileEntry[] files = dependency.listEntry(dir.getPath());
            List<FineFileEntry> fileList = new ArrayList<FineFileEntry>();
            for (FineFileEntry file : files) {
                if (filter == null || filter.accept(file.getName())) {
                    fileList.add(file);
                }
            }
            Collections.sort(fileList, FINE_FILE_ENTRY_COMPARATOR);
            return fileList.toArray(EMPTY_FINE_FILE_ENTRIES);
        } else {
            return EMPTY_FINE_FILE_ENTRIES;
        }
    }

    /**
     * Converts an observer path into a repository path by joining it onto the repository's work
     * root.
     */
    private String getDependencyPath(String path) {
        return StableUtils.pathJoin(dependency.getWorkRoot(), path);
    }

    /**
     * Snapshot paths are the parent's path plus the entry name, without the work root. This keeps
     * them comparable with paths stored in the tree.
     */
    private String getEntryPath(ResourceEntry parent, FineFileEntry file) {
        return StableUtils.pathJoin(parent.getPath(), file.getName());
    }

    /**
     * Produces text like ResourceAlterationObserver[file='reports', listeners=2], with the filter
     * text inserted only when a filter is set.
     */
    public String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.getClass().getSimpleName());
        ret.append("[file='");
        ret.append(getDirectory());
        ret.append('\'');
        if (filter != null) {
            ret.append(", ");
            ret.append(filter.toString());
        }
        ret.append(", listeners=");
        ret.append(listeners.size());
        ret.append("]");
        return ret.toString();
    }
}
