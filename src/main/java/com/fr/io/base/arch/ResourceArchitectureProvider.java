package com.fr.io.base.arch;

import com.fr.io.monitor.ResourceEntry;
import com.fr.io.repository.ResourceRepository;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The tree of the resource files of a repository, with their digests. It travels between nodes to
 * be compared. Paths are relative to the work root.
 */
public interface ResourceArchitectureProvider extends Serializable {

    ResourceRepository getDependency();

    ResourceEntry getRoot();

    /**
     * Re-reads the entry of the path; true when it changed.
     */
    boolean refresh(String path);

    void add(String path);

    void remove(String path);

    /**
     * Null when the path is not in the tree.
     */
    ResourceEntry get(String path);

    List<DiffElement> diff(ResourceArchitectureProvider other);

    ModificationMonitorProvider getMonitor();

    /**
     * The existing files of the tree by path.
     */
    Map<String, ResourceEntry> getLeafs();

    long getState();

    void destroy();
}
