package com.fr.cluster.engine.core;

import com.fr.cluster.core.MemberStore;
import com.fr.collections.api.FineCacheMap;

/**
 * A member store over one cache map per node.
 */
public abstract class AbstractMemberMemoryStore implements MemberStore {

    public abstract FineCacheMap<String, Object> getMap(String nodeId);

    @Override
    public void start() {
    }
}
