package com.fr.io.monitor;

import com.fr.io.repository.ResourceRepository;
import com.fr.io.utils.MD5Calculator;
import com.fr.stable.StableUtils;
import com.fr.stable.StringUtils;

import java.io.Serializable;

/**
 * The state of one file or directory of a repository, as last seen: a node of a resource tree.
 * The path is relative to the repository's work root. The digest is the MD5 of a file's content,
 * empty until the file has been refreshed.
 */
public class ResourceEntry implements Serializable {

    private static final long serialVersionUID = -2516946151466361837L;

    public static final ResourceEntry[] EMPTY_ENTRIES = new ResourceEntry[0];

    private final transient ResourceRepository dependency;
    private final String path;
    private ResourceEntry[] children = EMPTY_ENTRIES;
    private boolean exists;
    private boolean directory;
    private long lastModified;
    private long length;
    private String digest = StringUtils.EMPTY;
    /**
     * A strict entry's children are read through refresh, digest included, when they are found.
     */
    private boolean strict;

    public ResourceEntry(ResourceRepository dependency, String path) {
        this.dependency = dependency;
        this.path = path;
    }

    public ResourceEntry(ResourceRepository dependency, ResourceEntry parent, String path) {
        this(dependency, path);
        this.strict = parent.isStrict();
    }

    public ResourceEntry newChildInstance(String path) {
        return new ResourceEntry(dependency, this, path);
    }

    /**
     * Reads the state of the path again; true when existence, kind, time or size changed. The
     * content is hashed again only when the file is new to this entry or its time or size
     * changed.
     */
    public boolean refresh(String path) {
        String fullPath = StableUtils.pathJoin(dependency.getWorkRoot(), path);
        boolean lastExists = exists;
        boolean lastDirectory = directory;
        long lastLastModified = lastModified;
        long lastLength = length;

        exists = dependency.exist(fullPath);
        directory = exists && dependency.isDirectory(fullPath);
        lastModified = exists ? dependency.lastModified(fullPath) : 0;
        length = exists && !directory ? dependency.length(fullPath) : 0;

        boolean changed = exists != lastExists || directory != lastDirectory
                || lastModified != lastLastModified || length != lastLength;
        if (!exists || directory) {
            digest = StringUtils.EMPTY;
        } else if (changed || StringUtils.isEmpty(digest)) {
            byte[] data = dependency.readFully(fullPath);
            digest = data == null ? StringUtils.EMPTY : MD5Calculator.calculateMD5(data);
        }
        return changed;
    }

    public ResourceRepository getDependency() {
        return dependency;
    }

    public String getPath() {
        return path;
    }

    public String getDigest() {
        return digest;
    }

    public ResourceEntry[] getChildren() {
        return children;
    }

    public void setChildren(ResourceEntry[] children) {
        this.children = children;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }
}
