/*
 * A static front for resource access by relative path: each call picks the active repository,
 * joins that repository's work root to the path, and delegates the operation. Which repository is
 * active depends on two volatile switches set from elsewhere. In isolation mode the underlying
 * repository is used, by default the local file-system singleton. Otherwise the resource module's
 * current repository is used. The stream and path helpers at the end do no repository lookup.
 */
package com.fr.io.utils;

import com.fr.general.CommonIOUtils;
import com.fr.io.context.ResourceModuleContext;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.fs.FileSystemRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.workspace.resource.ResourceIOException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes resource files by paths relative to the work root. Until the resource module
 * is serving (isolation mode) the underlying repository is used, afterwards the module's current
 * one.
 */
public class ResourceIOUtils {

    /**
     * Starts as the local-disk singleton, so operations before setUnderlying go to the current
     * workspace directory.
     */
    private static volatile ResourceRepository underlying = FileSystemRepository.getSingleton();
    /**
     * True from class load, so the module's current repository is consulted only after this is set
     * to false.
     */
    private static volatile boolean isolationMode = true;

    public static void setUnderlying(ResourceRepository repository) {
        underlying = repository;
    }

    public static void setIsolationMode(boolean isolation) {
        isolationMode = isolation;
    }

    private static ResourceRepository getRepository() {
        // Looked up on every call, so a change of mode or of the module's current repository takes
        // effect on the next operation.
        return isolationMode ? underlying : ResourceModuleContext.getCurrentRepo();
    }

    private static String fullPath(ResourceRepository repository, String path) {
        // The root comes from the chosen repository, so the same relative path resolves under
        // different roots depending on the mode.
        return StableUtils.pathJoin(repository.getWorkRoot(), path);
    }

    public static byte[] readBytes(String path) {
        // The repository is fetched once and used for both the root and the call, so a concurrent
        // switch cannot pair one repository's root with another's operation.
        ResourceRepository repository = getRepository();
        return repository.readFully(fullPath(repository, path));
    }

    public static InputStream read(String path) {
        ResourceRepository repository = getRepository();
        return repository.read(fullPath(repository, path));
    }

    public static void write(String path, byte[] bytes) {
        ResourceRepository repository = getRepository();
        repository.write(fullPath(repository, path), bytes);
    }

    public static boolean createFile(String path) {
        ResourceRepository repository = getRepository();
        return repository.createFile(fullPath(repository, path));
    }

    public static boolean createDirectory(String path) {
        ResourceRepository repository = getRepository();
        return repository.createDirectory(fullPath(repository, path));
    }

    public static boolean delete(String path) {
        ResourceRepository repository = getRepository();
        return repository.delete(fullPath(repository, path));
    }

    public static boolean rename(String path, String newPath) {
        ResourceRepository repository = getRepository();
        // Both paths resolve under the same repository's root, so a rename stays within one
        // repository.
        return repository.rename(fullPath(repository, path), fullPath(repository, newPath));
    }

    public static boolean exist(String path) {
        ResourceRepository repository = getRepository();
        return repository.exist(fullPath(repository, path));
    }

    public static String[] list(String dir, Filter<String> filter) {
        ResourceRepository repository = getRepository();
        return repository.list(fullPath(repository, dir), filter);
    }

    public static boolean isDirectory(String path) {
        ResourceRepository repository = getRepository();
        return repository.isDirectory(fullPath(repository, path));
    }

    public static long lastModified(String path) {
        ResourceRepository repository = getRepository();
        return repository.lastModified(fullPath(repository, path));
    }

    public static long length(String path) {
        ResourceRepository repository = getRepository();
        return repository.length(fullPath(repository, path));
    }

    public static FineFileEntry[] listEntry(String dir) {
        ResourceRepository repository = getRepository();
        return repository.listEntry(fullPath(repository, dir));
    }

    /**
     * Reads the stream to its end and closes it; null for a null stream.
     */
    public static byte[] inputStream2Bytes(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            // I/O failures become the unchecked ResourceIOException, as in the repository read
            // methods.
            return CommonIOUtils.inputStream2Bytes(in);
        } catch (IOException e) {
            throw new ResourceIOException(e);
        }
    }

    public static void close(Closeable in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // A failed close is only logged, so this can sit in a finally block without
                // another try.
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
            }
        }
    }

    /**
     * The directory part of a "/"-separated path: "/a/b.txt" gives "/a", "/b.txt" gives "/" and
     * "b.txt" gives "".
     */
    public static String getParent(String path) {
        int index = path.lastIndexOf('/');
        // A trailing slash counts as the separator, so "a/" gives "a".
        return index < 0 ? "" : index == 0 ? "/" : path.substring(0, index);
    }

    /**
     * The last part of a "/"-separated path: "/a/b.txt" gives "b.txt".
     */
    public static String getName(String path) {
        // With no slash the whole path comes back, since lastIndexOf gives -1 and the substring
        // starts at 0.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
