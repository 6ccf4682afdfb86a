/*
 * Adapts a ServletContext to the repository operations, answering only from what the container
 * exposes. Existence, directory checks and listings come from getResourcePaths, where a path
 * counts as a directory exactly when it has children. Content, timestamps and sizes come from the
 * resource URL. The writing operations refuse: write throws, and create and delete return false.
 */
package com.fr.io.repository.base.war;

import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;

import javax.servlet.ServletContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The files of the deployed war, read through the servlet context; paths are context paths such
 * as "/WEB-INF/reportlets/a.cpt". Nothing can be written.
 */
public class ServletRepository extends BaseResourceRepository {

    public static final String IDENTITY = "WAR";

    /**
     * Supplied by the factory and used for every lookup.
     */
    private final ServletContext context;

    public ServletRepository(String repoName, String workRoot, ServletContext context) {
        super(repoName, workRoot);
        this.context = context;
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
        if (!exist(path)) {
            return null;
        }
        FineFileEntry entry = new FineFileEntry(path);
        // Only the directory flag is set here; size and timestamp are not filled in.
        entry.setDirectory(isDirectory(path));
        return entry;
    }

    /**
     * The servlet context gives children as paths, directories with a trailing "/".
     */
    @Override
    public FineFileEntry[] listEntry(String dir) {
        List<FineFileEntry> entries = new ArrayList<FineFileEntry>();
        for (String child : children(dir)) {
            boolean directory = child.endsWith("/");
            // The trailing "/" is cut, so a directory child such as "/WEB-INF/reportlets/" becomes
            // "/WEB-INF/reportlets".
            FineFileEntry entry = new FineFileEntry(directory ? child.substring(0, child.length() - 1) : child);
            entry.setDirectory(directory);
            entries.add(entry);
        }
        return entries.toArray(new FineFileEntry[0]);
    }

    private Set<String> children(String dir) {
        // The lookup is made with a trailing "/", so "/WEB-INF" is asked as "/WEB-INF/"; a null
        // answer from the container becomes an empty set.
        Set<String> paths = context.getResourcePaths(dir.endsWith("/") ? dir : dir + "/");
        return paths == null ? Collections.<String>emptySet() : paths;
    }

    @Override
    public URL getResource(String path) {
        try {
            return context.getResource(path);
        } catch (MalformedURLException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public InputStream read(String path) {
        // A directory gives null, and getResourceAsStream gives null for a missing resource.
        return isDirectory(path) ? null : context.getResourceAsStream(path);
    }

    @Override
    public String[] list(String dir, Filter<String> filter) {
        List<String> names = new ArrayList<String>();
        for (FineFileEntry entry : listEntry(dir)) {
            if (filter.accept(entry.getName())) {
                names.add(entry.getName());
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public boolean exist(String path) {
        // Either a resource URL or at least one child makes the path exist.
        return getResource(path) != null || isDirectory(path);
    }

    @Override
    public boolean isDirectory(String path) {
        // An empty directory has no children, so it reads as not a directory and exists only if
        // getResource finds it.
        return !children(path).isEmpty();
    }

    @Override
    public long lastModified(String path) {
        URLConnection connection = connect(path);
        // 0 when there is no URL or the connection cannot be opened.
        return connection == null ? 0 : connection.getLastModified();
    }

    @Override
    public long length(String path) {
        URLConnection connection = connect(path);
        // getContentLengthLong gives -1 when the length is unknown.
        return connection == null ? 0 : connection.getContentLengthLong();
    }

    private URLConnection connect(String path) {
        URL url = getResource(path);
        try {
            return url == null ? null : url.openConnection();
        } catch (IOException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void write(String path, byte[] bytes) {
        throw new UnsupportedOperationException("The war is read only: " + path);
    }

    @Override
    public boolean createFile(String path) {
        return false;
    }

    @Override
    public boolean createDirectory(String path) {
        return false;
    }

    @Override
    public boolean delete(String path) {
        return false;
    }

    @Override
    public void shutDown() {
    }
}
