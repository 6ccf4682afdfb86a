/*
 * Combines a main repository with named fellow repositories. Single-path reads and lookups try
 * main first, then fall back to the first fellow holding the corresponding path. Listings merge
 * results from all repositories, while file and directory creation and writes always go to main. A
 * fellow's path is made by stripping main's work root and joining the remainder onto the fellow's
 * work root. Fellows sit in a HashMap keyed by repo name, so fallback order follows hash
 * iteration, not attach order.
 */
package com.fr.io.repository;

import com.fr.io.repository.base.BaseResourceRepository;
import com.fr.io.repository.base.multi.MultiResourceRepository;
import com.fr.io.utils.ResourceIOUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.Filter;
import com.fr.stable.StableUtils;
import com.fr.workspace.resource.ResourceIOException;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 混合仓库：可有多个附加仓库，会按先本地仓库再附加仓库的优先级读取内容。
 *
 */
public class HybridResourceRepository extends BaseResourceRepository implements MultiResourceRepository {

    /**
     * Primary repository. It defines separator, identity and work root, and receives every new
     * file.
     */
    private ResourceRepository main;

    /**
     * Keyed by repo name. A second repository with the same name replaces the first.
     */
    private Map<String, ResourceRepository> fellows;

    public HybridResourceRepository(ResourceRepository main, ResourceRepository... fellows) {
        // The hybrid takes main's repo name as its own.
        super(main.getRepoName());
        this.main = main;
        this.fellows = new HashMap<>();
        for (ResourceRepository repository : fellows) {
            this.fellows.put(repository.getRepoName(), repository);
        }
    }

    @Override
    public String getSeparator() {
        return main.getSeparator();
    }

    @Override
    public String getIdentity() {
        return main.getIdentity();
    }

    @Override
    public String getWorkRoot() {
        return main.getWorkRoot();
    }

    /**
     * Returns null when neither main nor any fellow has the path.
     */
    @Override
    public FineFileEntry getEntry(String path) {
        if (existInMain(path)) {
            return main.getEntry(path);
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, path);
                if (!fellow.exist(fellowPath)) {
                    continue;
                }
                return fellow.getEntry(fellowPath);
            }
            return null;
        }
    }

    /**
     * Concatenates main's entries followed by every fellow's entries without removing duplicates.
     * The same name can therefore appear more than once.
     */
    @Override
    public FineFileEntry[] listEntry(String path) {
        List<FineFileEntry> files = new ArrayList<>(Arrays.asList(main.listEntry(path)));
        for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
            ResourceRepository fellow = e.getValue();
            String fellowPath = getCorrespondPath(fellow, path);
            files.addAll(Arrays.asList(fellow.listEntry(fellowPath)));
        }
        return files.toArray(new FineFileEntry[0]);
    }

    @Override
    public InputStream read(String path) throws ResourceIOException {
        if (existInMain(path)) {
            return main.read(path);
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, path);
                if (!fellow.exist(fellowPath)) {
                    continue;
                }
                return fellow.read(fellowPath);
            }
            return null;
        }
    }

    /**
     * Collected into a HashSet, so names present in several repositories appear once, and result
     * order is not preserved.
     */
    @Override
    public String[] list(String prefixName, Filter<String> filter) {
        Set<String> files = new HashSet<>();
        Collections.addAll(files, main.list(prefixName, filter));
        for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
            ResourceRepository fellow = e.getValue();
            String fellowPath = getCorrespondPath(fellow, prefixName);
            Collections.addAll(files, fellow.list(fellowPath, filter));
        }
        return files.toArray(new String[0]);
    }

    /**
     * If main lacks the path, each fellow's delete is tried without an existence check until one
     * returns true.
     */
    @Override
    public boolean delete(String filePath) {
        if (existInMain(filePath)) {
            return main.delete(filePath);
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, filePath);
                if (fellow.delete(fellowPath)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * New files are always created in main, even if the path exists only in a fellow.
     */
    @Override
    public boolean createFile(String filePath) throws ResourceIOException {
        return main.createFile(filePath);
    }

    @Override
    public void write(String filePath, InputStream in) throws ResourceIOException {
        main.write(filePath, in);
    }

    /**
     * Returns null if no repository holds the name.
     */
    @Override
    public URL getResource(String name) {
        if (!existInMain(name)) {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, name);
                if (!fellow.exist(fellowPath)) {
                    continue;
                }
                return fellow.getResource(fellowPath);
            }
        } else {
            return main.getResource(name);
        }
        return null;
    }

    @Override
    public void write(String relativePath, byte[] bytes) throws ResourceIOException {
        main.write(relativePath, bytes);
    }

    /**
     * Checks main with the path exactly as given, with no work root conversion.
     */
    private boolean existInMain(String relativePath) {
        return main.exist(relativePath);
    }

    @Override
    public boolean exist(String relativePath) {
        if (existInMain(relativePath)) {
            return true;
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, relativePath);
                if (fellow.exist(fellowPath)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean createDirectory(String filePath) {
        return main.createDirectory(filePath);
    }

    /**
     * Falls back to the first fellow holding the path, and returns false when none does.
     */
    @Override
    public boolean isDirectory(String filePath) {
        if (existInMain(filePath)) {
            return main.isDirectory(filePath);
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, filePath);
                if (fellow.exist(fellowPath)) {
                    return fellow.isDirectory(fellowPath);
                }
            }
            return false;
        }
    }

    /**
     * Consults main only, with no fallback. A path that exists only in a fellow gets whatever main
     * reports for a missing path.
     */
    @Override
    public long lastModified(String filePath) {
        return main.lastModified(filePath);
    }

    /**
     * 获取文件大小
     *
     * @param relativePath 相对地址
     * @return 主仓库返回的文件大小
     */
    @Override
    public long length(String relativePath) {
        return main.length(relativePath);
    }

    /**
     * 复制文件
     *
     * @param source 源路径
     * @param target 目标路径
     * @return True if copied successfully into the main repository, otherwise false.
     */
    @Override
    public boolean copy(String source, String target) throws ResourceIOException {
        // When the source exists only in a fellow, its content is read from that fellow and
        // written into main at target. A copy therefore always lands in main.
        if (existInMain(source)) {
            return main.copy(source, target);
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, source);
                if (!fellow.exist(fellowPath)) {
                    continue;
                }
                main.write(target, fellow.read(fellowPath));
                return true;
            }
            return false;
        }
    }

    /**
     * 重命名文件
     *
     * @param source 源路径
     * @param target 目标路径
     * @return True if renamed successfully or false vice versa.
     */
    @Override
    public boolean rename(String source, String target) throws ResourceIOException {
        // A fellow-held source is renamed inside that same fellow, with the target mapped into its
        // work root, so it never moves into main.
        if (existInMain(source)) {
            return main.rename(source, target);
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, source);
                if (!fellow.exist(fellowPath)) {
                    continue;
                }
                return fellow.rename(fellowPath, getCorrespondPath(fellow, target));
            }
            return false;
        }
    }

    /**
     * 增量写数据
     *
     * @param relativePath 相对地址
     * @param in           数据流
     * @throws ResourceIOException IO异常
     */
    @Override
    public void appendWrite(String relativePath, InputStream in) throws ResourceIOException {
        // Reads the whole stream into memory so both overloads share one code path.
        appendWrite(relativePath, ResourceIOUtils.inputStream2Bytes(in));
    }

    /**
     * 增量写数据
     *
     * @param relativePath 相对地址
     * @param bytes        字节数组
     * @throws ResourceIOException IO异常
     */
    @Override
    public void appendWrite(String relativePath, byte[] bytes) throws ResourceIOException {
        // Unlike reads, this does not stop at the first match: every fellow holding the path is
        // appended to. If no repository holds it, nothing is written and no error is raised.
        if (existInMain(relativePath)) {
            main.appendWrite(relativePath, bytes);
        } else {
            for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
                ResourceRepository fellow = e.getValue();
                String fellowPath = getCorrespondPath(fellow, relativePath);
                if (fellow.exist(fellowPath)) {
                    fellow.appendWrite(fellowPath, bytes);
                }
            }
        }
    }

    /**
     * 关闭仓库
     */
    @Override
    public void shutDown() {
        // Shuts down main and then every attached fellow.
        main.shutDown();
        for (Map.Entry<String, ResourceRepository> e : fellows.entrySet()) {
            ResourceRepository fellow = e.getValue();
            fellow.shutDown();
        }
    }

    @Override
    public void attach(ResourceRepository repository) {
        // Replaces any fellow with the same name without shutting the old one down.
        fellows.put(repository.getRepoName(), repository);
    }

    @Override
    public void detach(String repoName) {
        // An unknown name makes remove return null, so shutDown then throws NullPointerException.
        fellows.remove(repoName).shutDown();
    }

    @Override
    public ResourceRepository getMaster() {
        return main;
    }

    @Override
    public Set<String> getFellows() {
        // Key set of the backing HashMap, so it reflects later attach and detach calls.
        return fellows.keySet();
    }

    /**
     * Example with work root "/ws": "/ws/a/b" gives "a/b", and "/ws" alone gives "" because the
     * cut is capped at the path length. indexOf matches the root anywhere in the path, not only as
     * a prefix. A path without it is logged and returned unchanged.
     */
    private String getRelativePath(String path) {
        int index = path.indexOf(main.getWorkRoot());
        if (index > -1) {
            return path.substring(Math.min(index + main.getWorkRoot().length() + 1, path.length()));
        }
        FineLoggerFactory.getLogger().error("Can not recognize path: " + path);
        return path;
    }

    /**
     * Joins the fellow's work root with the path relative to main, which is the form
     * FellowRepository passes through unchanged.
     */
    private String getCorrespondPath(ResourceRepository fellow, String path) {
        return StableUtils.pathJoin(fellow.getWorkRoot(), getRelativePath(path));
    }
}
