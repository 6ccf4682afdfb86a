package com.fr.io.repository.base.fs;

import com.fr.io.repository.ResourceRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.workspace.WorkContext;
import com.fr.workspace.resource.ResourceIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Resource files on the local disk. The singleton works in the current workspace's directory.
 */
public class FileSystemRepository implements ResourceRepository {

    private static final FileSystemRepository SINGLETON = new FileSystemRepository();

    public static ResourceRepository getSingleton() {
        return SINGLETON;
    }

    private FileSystemRepository() {
    }

    @Override
    public String getWorkRoot() {
        return WorkContext.getCurrent().getPath();
    }

    @Override
    public InputStream read(String path) {
        File file = new File(path);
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
        target.getParentFile().mkdirs();
        return source.renameTo(target);
    }

    @Override
    public boolean exist(String path) {
        return new File(path).exists();
    }

    @Override
    public String[] list(String dir, Filter<String> filter) {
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
}
