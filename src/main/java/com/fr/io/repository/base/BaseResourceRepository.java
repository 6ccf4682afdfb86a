/*
 * Abstract repository that keeps the name and work root and builds the derived operations on the
 * subclass's read, write, delete and filtered list. Stream writes are read into memory and handed
 * to write with bytes. Appending reads the whole old file and writes the joined content back. copy
 * is a full read followed by a write, and rename is copy followed by delete.
 */
package com.fr.io.repository.base;

import com.fr.io.repository.ResourceRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.Filter;

import java.io.InputStream;

/**
 * Base of the repositories: the derived operations (stream writes, appends, copy, rename) go
 * through this repository's own read and write, so a layered repository sees them too.
 */
public abstract class BaseResourceRepository implements ResourceRepository {

    /**
     * Lets the one-argument list reuse the subclass's filtered listing, so both forms return the
     * same names.
     */
    private static final Filter<String> ACCEPT_ALL = new Filter<String>() {
        @Override
        public boolean accept(String name) {
            return true;
        }
    };

    private String repoName;
    private String workRoot;

    /**
     * This form leaves workRoot null.
     */
    public BaseResourceRepository(String repoName) {
        this.repoName = repoName;
    }

    public BaseResourceRepository(String repoName, String workRoot) {
        this.repoName = repoName;
        this.workRoot = workRoot;
    }

    @Override
    public String getRepoName() {
        return repoName;
    }

    @Override
    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    @Override
    public String getWorkRoot() {
        return workRoot;
    }

    @Override
    public boolean isAccurateDiskSize() {
        return true;
    }

    @Override
    public byte[] readFully(String path) {
        InputStream in = read(path);
        // A missing file gives null rather than an empty array; appendWrite and copy rely on this
        // to tell an absent file from an empty one.
        return in == null ? null : ResourceIOUtils.inputStream2Bytes(in);
    }

    @Override
    public InputStream openStream(String path) {
        return read(path);
    }

    @Override
    public void write(String path, InputStream in) {
        write(path, ResourceIOUtils.inputStream2Bytes(in));
    }

    @Override
    public void appendWrite(String path, InputStream in) {
        appendWrite(path, ResourceIOUtils.inputStream2Bytes(in));
    }

    @Override
    public void appendWrite(String path, byte[] bytes) {
        // Example: 3 old bytes plus 2 new bytes give a 5-byte array, which is written whole. When
        // the file is absent, the new bytes are written as a new file. Both contents are held in
        // memory at once.
        byte[] old = readFully(path);
        if (old == null) {
            write(path, bytes);
            return;
        }
        byte[] joined = new byte[old.length + bytes.length];
        System.arraycopy(old, 0, joined, 0, old.length);
        System.arraycopy(bytes, 0, joined, old.length, bytes.length);
        write(path, joined);
    }

    /**
     * Copies a file; false when the source is no file.
     */
    @Override
    public boolean copy(String source, String target) {
        byte[] data = readFully(source);
        if (data == null) {
            return false;
        }
        write(target, data);
        return true;
    }

    @Override
    public boolean rename(String source, String target) {
        // Short-circuits, so the source is deleted only after copy has read it and written the
        // target. The result is false if either step fails, and a failed delete leaves both files
        // in place.
        return copy(source, target) && delete(source);
    }

    @Override
    public String[] list(String dir) {
        return list(dir, ACCEPT_ALL);
    }
}
