/*
 * Identifies a cached resource by a key string derived from its path and records the ID of the
 * cluster node that built it. Equality and hash code use the key alone, so keys built on different
 * nodes for the same path match in the cache. The recorded node ID serves only fromSelf.
 */
package com.fr.io.cache.ehcache.element;

import com.fr.cluster.ClusterBridge;
import com.fr.io.cache.utils.RepoCacheUtils;
import com.fr.stable.AssistUtils;

import java.io.Serializable;

public class ResourceElementKey implements Serializable {

    private static final long serialVersionUID = 4444798560445305270L;

    public static ResourceElementKey createFromPath(String path) {
        return new ResourceElementKey(path);
    }

    /**
     * Stores the given key as is, with no path conversion; the node ID is still that of the
     * current node.
     */
    public static ResourceElementKey createFromKey(String key) {
        ResourceElementKey elementKey = new ResourceElementKey();
        elementKey.key = key;
        return elementKey;
    }

    private String key;

    private final String nodeId;

    private ResourceElementKey(String path) {
        this.nodeId = ClusterBridge.getView().getCurrent().getID();
        this.key = RepoCacheUtils.pathToKey(path);
    }

    private ResourceElementKey() {
        this.nodeId = ClusterBridge.getView().getCurrent().getID();
    }

    /**
     * 缓存key值和工作目录
     * 拼接后的相对路径
     *
     * @return 相对路径
     */
    public String getSubPath() {
        return RepoCacheUtils.keyToPath(key);
    }

    public String getKeyPath() {
        return key;
    }

    /**
     * Compares the stored node ID with the node that is current at call time, so an instance built
     * on one node and read on another returns false.
     */
    public boolean fromSelf() {
        return nodeId.equals(ClusterBridge.getView().getCurrent().getID());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResourceElementKey)) {
            return false;
        }

        ResourceElementKey other = (ResourceElementKey) obj;

        // nodeId takes no part here, and two keys that are both null count as equal.
        return key != null ? key.equals(other.key) : other.key == null;
    }

    @Override
    public int hashCode() {
        return AssistUtils.hashCode(key);
    }

    @Override
    public String toString() {
        return key;
    }
}
