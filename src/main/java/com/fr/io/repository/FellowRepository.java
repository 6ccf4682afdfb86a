/*
 * Wraps another ResourceRepository and forwards every call to it, rewriting each path argument so
 * it lands under the wrapped repository's work root. getTargetPath does that rewrite. Work root,
 * separator, name, identity and shutDown pass straight through. The master name is only stored
 * here, through the SlaveRepository setter and getter. Instances come from the static create
 * factory.
 */
package com.fr.io.repository;

import com.fr.io.repository.base.multi.SlaveRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.stable.Filter;
import com.fr.stable.StringUtils;
import com.fr.workspace.resource.ResourceIOException;

import java.io.InputStream;
import java.net.URL;

/**
 * 从仓库
 *
 */
public class FellowRepository implements SlaveRepository {

    /**
     * Wrapped repository. The work root and separator used to rewrite paths are read from it on
     * every call.
     */
    private ResourceRepository repository;
    /**
     * Only stored and returned. Nothing in this class consults it.
     */
    private String master;

    /**
     * Wraps the given repository. No work root check happens here: an empty root is only detected
     * on the first path-taking call.
     */
    public static ResourceRepository create(ResourceRepository repository) {
        return new FellowRepository(repository);
    }

    private FellowRepository(ResourceRepository delegate) {
        this.repository = delegate;
    }

    @Override
    public String getWorkRoot() {
        return repository.getWorkRoot();
    }

    @Override
    public boolean isAccurateDiskSize() {
        return repository.isAccurateDiskSize();
    }

    @Override
    public String getSeparator() {
        return repository.getSeparator();
    }

    @Override
    public FineFileEntry getEntry(String path) {
        return repository.getEntry(getTargetPath(path));
    }

    @Override
    public FineFileEntry[] listEntry(String dir) {
        return repository.listEntry(getTargetPath(dir));
    }

    @Override
    public InputStream read(String path) throws ResourceIOException {
        return repository.read(getTargetPath(path));
    }


    @Override
    public String[] list(String dir, Filter<String> f) {
        return repository.list(getTargetPath(dir), f);
    }

    @Override
    public String[] list(String dir) {
        return repository.list(getTargetPath(dir));
    }

    @Override
    public boolean delete(String resourcePath) {
        return repository.delete(getTargetPath(resourcePath));
    }

    @Override
    public boolean createFile(String relativePath) throws ResourceIOException {
        return repository.createFile(getTargetPath(relativePath));
    }

    @Override
    public void write(String relativePath, InputStream in) throws ResourceIOException {
        repository.write(getTargetPath(relativePath), in);
    }

    @Override
    public URL getResource(String name) {
        return repository.getResource(getTargetPath(name));
    }

    /**
     * Goes through read, so the path is rewritten once before reaching the wrapped repository.
     */
    @Override
    public byte[] readFully(String relativePath) throws ResourceIOException {
        return ResourceIOUtils.inputStream2Bytes(read(relativePath));
    }

    /**
     * Delegates to read, so any ResourceIOException from it propagates unchanged.
     */
    @Override
    public InputStream openStream(String name) {
        return read(name);
    }

    @Override
    public void write(String relativePath, byte[] bytes) throws ResourceIOException {
        repository.write(getTargetPath(relativePath), bytes);
    }

    @Override
    public boolean exist(String relativePath) {
        return repository.exist(getTargetPath(relativePath));
    }

    @Override
    public void appendWrite(String relativePath, InputStream in) throws ResourceIOException {
        repository.appendWrite(getTargetPath(relativePath), in);
    }

    @Override
    public void appendWrite(String relativePath, byte[] bytes) throws ResourceIOException {
        repository.appendWrite(getTargetPath(relativePath), bytes);
    }

    @Override
    public boolean copy(String source, String target) throws ResourceIOException {
        // Both ends are rewritten, so the copy stays inside the wrapped repository's work root.
        return repository.copy(getTargetPath(source), getTargetPath(target));
    }

    @Override
    public boolean rename(String source, String target) throws ResourceIOException {
        return repository.rename(getTargetPath(source), getTargetPath(target));
    }

    @Override
    public boolean createDirectory(String relativePath) {
        return repository.createDirectory(getTargetPath(relativePath));
    }

    @Override
    public boolean isDirectory(String relativePath) {
        return repository.isDirectory(getTargetPath(relativePath));
    }

    @Override
    public long lastModified(String relativePath) {
        return repository.lastModified(getTargetPath(relativePath));
    }

    @Override
    public long length(String relativePath) {
        return repository.length(getTargetPath(relativePath));
    }

    /**
     * Shuts down the wrapped repository itself, not just this wrapper.
     */
    @Override
    public void shutDown() {
        repository.shutDown();
    }

    @Override
    public String getRepoName() {
        return repository.getRepoName();
    }

    @Override
    public void setRepoName(String repoName) {
        repository.setRepoName(repoName);
    }

    @Override
    public String getIdentity() {
        return repository.getIdentity();
    }

    /**
     * Example with work root "fellow" and separator "/". "a/b.cpt" becomes "fellow/a/b.cpt".
     * "fellow/a/b.cpt" and "fellow" are returned unchanged. "fellowx/a" does not start with
     * "fellow/", so it becomes "fellow/fellowx/a". An empty work root throws, and path must be
     * non-null.
     */
    private String getTargetPath(String path) {
        if (StringUtils.isEmpty(getWorkRoot())) {
            throw new RuntimeException("Work root must be assigned to " + getRepoName());
        } else if (path.startsWith(getWorkRoot().concat(getSeparator())) || path.equals(getWorkRoot())) {
            // HybridResourceRepository hands fellows paths already under their work root.
            return path;
        } else {
            // Prefixes work root and separator without normalising, so a leading separator in path
            // would produce a doubled one.
            return getWorkRoot().concat(getSeparator()).concat(path);
        }
    }

    @Override
    public String getMaster() {
        return master;
    }

    @Override
    public void setMaster(String master) {
        this.master = master;
    }
}
