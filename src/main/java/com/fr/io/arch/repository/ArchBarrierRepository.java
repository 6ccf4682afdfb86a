/*
 * Wraps the architecture's dependency repository so that callers can use it as an ordinary
 * repository while the architecture is told about changes. Reads, listings and metadata queries
 * pass straight to the wrapped repository. Write, create and delete calls first perform the
 * operation on the wrapped repository, then report the affected path to the architecture with add
 * or remove. The path is turned into a cache key, and that key is passed only if ResourcePaths
 * marks it as a resource; otherwise null is passed.
 */
package com.fr.io.arch.repository;

import com.fr.io.base.ResourcePaths;
import com.fr.io.base.arch.ResourceArchitectureProvider;
import com.fr.io.cache.utils.RepoCacheUtils;
import com.fr.io.repository.FineFileEntry;
import com.fr.io.repository.ResourceRepository;
import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.stable.Filter;
import com.fr.workspace.resource.ResourceIOException;

import java.io.InputStream;
import java.net.URL;

/**
 * 为了解决与缓存/观察者系统交互时的耦合问题而产生的兼容类。
 * 该类实例由 {@link ArchBarrierRepositoryFactory} 创建。
 * 该类为其依赖的Repository实例添加了一层屏障，任何对资源路径的修改都将委托给被依赖的仓库，并通知架构实例。由此，架构的
 * 监控系统将会监听到这些资源的修改。
 */
public class ArchBarrierRepository extends BaseResourceRepository {

    /**
     * Taken from the architecture at construction, so every operation goes to the same repository
     * that the architecture itself depends on.
     */
    private final ResourceRepository concrete;
    private final ResourceArchitectureProvider architecture;

    /**
     * 创建一个增加了屏障的新仓库
     * @param repoName 仓库标识
     * @param workRoot 工作目录
     * @param architecture 该仓库注入的架构
     */
    ArchBarrierRepository(String repoName, String workRoot, ResourceArchitectureProvider architecture) {
        super(repoName, workRoot);
        this.concrete = architecture.getDependency();
        this.architecture = architecture;
    }

    @Override
    public String getSeparator() {
        return concrete.getSeparator();
    }

    @Override
    public FineFileEntry getEntry(String filePath) {
        return concrete.getEntry(filePath);
    }

    @Override
    public FineFileEntry[] listEntry(String filePath) {
        return concrete.listEntry(filePath);
    }

    @Override
    public URL getResource(String path) {
        return concrete.getResource(path);
    }

    @Override
    public InputStream read(String filePath) throws ResourceIOException {
        return concrete.read(filePath);
    }

    @Override
    public void write(String filePath, byte[] fileContent) {
        concrete.write(filePath, fileContent);
        // Added after the write unconditionally, since write returns no result to check.
        architecture.add(getKey(filePath));
    }

    @Override
    public boolean createFile(String fileFullName) {
        boolean created = concrete.createFile(fileFullName);
        // Success is decided by whether the file exists afterwards, not by the return value, so a
        // file that already existed (created is false) is still added.
        if (exist(fileFullName)) {
            architecture.add(getKey(fileFullName));
        }
        return created;
    }

    @Override
    public boolean createDirectory(String directoryPath) {
        boolean created = concrete.createDirectory(directoryPath);
        // Unlike createFile, a directory is added only when the wrapped repository reports that it
        // created it.
        if (created) {
            architecture.add(getKey(directoryPath));
        }
        return created;
    }

    @Override
    public boolean delete(String fileFullName) {
        boolean deleted = concrete.delete(fileFullName);
        // The key is removed whenever the path is gone afterwards, even if this call returned
        // false because nothing was there to delete.
        if (!exist(fileFullName)) {
            architecture.remove(getKey(fileFullName));
        }
        return deleted;
    }

    @Override
    public boolean exist(String fileFullName) {
        return concrete.exist(fileFullName);
    }

    @Override
    public String[] list(String directoryPath, Filter<String> filter) {
        return concrete.list(directoryPath, filter);
    }

    @Override
    public boolean isDirectory(String filePath) {
        return concrete.isDirectory(filePath);
    }

    @Override
    public long lastModified(String filePath) {
        return concrete.lastModified(filePath);
    }

    @Override
    public long length(String filePath) {
        return concrete.length(filePath);
    }

    @Override
    public void shutDown() {
        concrete.shutDown();
    }

    @Override
    public String getIdentity() {
        return concrete.getIdentity();
    }

    /**
     * Converts a repository path into the key form used by the cache and the architecture, and
     * returns null for keys that are not resources.
     */
    private String getKey(String filePath) {
        String key = RepoCacheUtils.pathToKey(filePath);
        if (ResourcePaths.isResource(key)) {
            return key;
        } else {
            return null;
        }
    }
}
