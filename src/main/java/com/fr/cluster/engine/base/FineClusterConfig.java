package com.fr.cluster.engine.base;

/**
 * Settings of the cluster this node belongs to. The cluster id names the channel of each
 * protocol stack. It is read while the program's database starts (the database cache is named
 * after its stack), before any stored configuration can be read, so it is not a stored one; every
 * node has the same id.
 */
public class FineClusterConfig {

    private static final FineClusterConfig INSTANCE = new FineClusterConfig();

    private static final String CLUSTER_ID = "default";

    public static FineClusterConfig getInstance() {
        return INSTANCE;
    }

    private FineClusterConfig() {
    }

    public String getClusterID() {
        return CLUSTER_ID;
    }
}
