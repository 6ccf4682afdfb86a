/*
 * Maps each repository operation onto java.io.File and java.nio.file.Files calls on the path
 * exactly as given, so callers must pass full paths already joined with the work root. Absence is
 * reported as null, false or an empty array, while read and write failures are wrapped in
 * ResourceIOException. File creation, writing and renaming create missing parent directories
 * first. The static singleton has a null root and resolves it from the current workspace on each
 * getWorkRoot call.
 */
package com.fr.io.repository.base.fs;

import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.workspace.WorkContext;
import com.fr.workspace.resource.ResourceIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource files on the local disk. The singleton works in the current workspace's directory.
 */
public class FileSystemRepository extends BaseResourceRepository {

    public static final String IDENTITY = "FileSystem";

    /**
     * Built with a null work root, so getWorkRoot falls back to the current workspace path on
     * every call rather than fixing one when the class loads.
     */
    private static final FileSystemRepository SINGLETON = new FileSystemRepository("LOCAL_ENV", null);

    public static ResourceRepository getSingleton() {
        return SINGLETON;
    }

    public FileSystemRepository(String repoName, String workRoot) {
        super(repoName, workRoot);
    }

    /**
     * The singleton has no root of its own and follows the current workspace.
     */
    @Override
    public String getWorkRoot() {
        String workRoot = super.getWorkRoot();
        // Resolved on each call, so switching workspace moves the singleton without rebuilding it.
        return workRoot == null ? WorkContext.getCurrent().getPath() : workRoot;
    }

    @Override
    public String getIdentity() {
        return IDENTITY;
    }

    @Override
    public String getSeparator() {
        return "/";
    }

    @Override
    public FineFileEntry getEntry(String path) {
        File file = new File(path);
        // Null rather than an entry with zero size when nothing is at the path, so callers can
        // test for absence.
        return file.exists() ? toEntry(path, file) : null;
    }

    @Override
    public FineFileEntry[] listEntry(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles gives null for a missing path, a plain file or an I/O error; all three come
        // back as an empty array.
        if (files == null) {
            return new FineFileEntry[0];
        }
        FineFileEntry[] entries = new FineFileEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            // The entry path is built from the caller's dir plus the child name, not from the
            // File's own path, so entries keep the form of path the caller passed.
            entries[i] = toEntry(StableUtils.pathJoin(dir, files[i].getName()), files[i]);
        }
        return entries;
    }

    private FineFileEntry toEntry(String path, File file) {
        FineFileEntry entry = new FineFileEntry(path);
        entry.setDirectory(file.isDirectory());
        entry.setSize(file.length());
        entry.setTimestamp(file.lastModified());
        return entry;
    }

    @Override
    public URL getResource(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        try {
            return file.toURI().toURL();
        } catch (MalformedURLException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public InputStream read(String path) {
        File file = new File(path);
        // isFile rather than exists, so a directory and a missing path both give null instead of
        // an exception.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new ResourceIOException(e);
        }
    }

    @Override
    public byte[] readFully(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new ResourceIOException(e);
        }
    }

    @Override
    public void write(String path, byte[] bytes) {
        File file = new File(path);
        // Missing parent directories are made first so writing into a new folder succeeds;
        // Files.write then creates or truncates the file.
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new ResourceIOException(e);
        }
    }

    @Override
    public boolean createFile(String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try {
            // False without any logging when the file already exists; only an I/O failure is
            // logged.
            return file.createNewFile();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return false;
        }
    }

    @Override
    public boolean createDirectory(String path) {
        return StableUtils.mkdirs(new File(path));
    }

    /**
     * A directory goes with everything in it. True when nothing is left.
     */
    @Override
    public boolean delete(String path) {
        return StableUtils.deleteFile(new File(path));
    }

    @Override
    public boolean rename(String path, String newPath) {
        File source = new File(path);
        if (!source.exists()) {
            return false;
        }
        File target = new File(newPath);
        // The target's parents are made so a move into a new folder can succeed; the boolean from
        // renameTo is the only report of failure.
        target.getParentFile().mkdirs();
        return source.renameTo(target);
    }

    @Override
    public boolean exist(String path) {
        return new File(path).exists();
    }

    @Override
    public String[] list(String dir, Filter<String> filter) {
        // A null name array, from a missing dir or a plain file, yields an empty result.
        String[] names = new File(dir).list();
        List<String> accepted = new ArrayList<String>();
        if (names != null) {
            for (String name : names) {
                if (filter.accept(name)) {
                    accepted.add(name);
                }
            }
        }
        return accepted.toArray(new String[0]);
    }

    @Override
    public boolean isDirectory(String path) {
        return new File(path).isDirectory();
    }

    @Override
    public long lastModified(String path) {
        return new File(path).lastModified();
    }

    @Override
    public long length(String path) {
        return new File(path).length();
    }

    @Override
    public void shutDown() {
    }
}
