/*
 * Holds the cluster parts in static volatile fields, so a part set on one thread is seen by the
 * others. Each setter replaces one part on its own. The cluster-wide getters do not cache
 * anything: they ask the current cluster on every call, so they follow the last setCluster.
 */
package com.fr.cluster;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.core.Cluster;
import com.fr.cluster.core.ClusterView;
import com.fr.cluster.core.EmptyCluster;
import com.fr.cluster.core.EmptyMemberDetector;
import com.fr.cluster.core.EmptyMemberPublishCenter;
import com.fr.cluster.core.EmptyMemberStore;
import com.fr.cluster.core.EmptySharedMemoryStore;
import com.fr.cluster.core.MemberDetector;
import com.fr.cluster.core.MemberPublishCenter;
import com.fr.cluster.core.MemberStore;
import com.fr.cluster.core.SharedMemoryStore;
import com.fr.cluster.lock.ClusterLockFactory;

/**
 * Holds the cluster parts in use: the standalone ones until the cluster core starts.
 */
public class ClusterBridge {

    /**
     * The starting values are the standalone parts, so callers never get null before the cluster
     * core starts.
     */
    private static volatile Cluster cluster = EmptyCluster.getInstance();
    private static volatile MemberDetector memberDetector = EmptyMemberDetector.getInstance();
    private static volatile MemberPublishCenter memberPublishCenter = EmptyMemberPublishCenter.getInstance();
    private static volatile MemberStore memberStore = EmptyMemberStore.getInstance();
    private static volatile SharedMemoryStore sharedMemoryStore = EmptySharedMemoryStore.getInstance();

    public static void setCluster(Cluster current) {
        cluster = current;
    }

    public static Cluster getCluster() {
        return cluster;
    }

    /**
     * AttachmentSource.init reads this once, so setCluster must come before init or every node
     * keeps a local attachment store.
     */
    public static boolean isClusterMode() {
        return cluster.isClusterMode();
    }

    public static ClusterConfig getConfig() {
        return cluster.getConfig();
    }

    public static ClusterView getView() {
        return cluster.getView();
    }

    /**
     * Each call goes to the current cluster, but a factory fetched before setCluster stays the
     * standalone one.
     */
    public static ClusterLockFactory getLockFactory() {
        return cluster.getLockFactory();
    }

    public static void setMemberDetector(MemberDetector detector) {
        memberDetector = detector;
    }

    public static MemberDetector getMemberDetector() {
        return memberDetector;
    }

    public static void setMemberPublishCenter(MemberPublishCenter publishCenter) {
        memberPublishCenter = publishCenter;
    }

    public static MemberPublishCenter getMemberPublishCenter() {
        return memberPublishCenter;
    }

    public static void setMemberStore(MemberStore store) {
        memberStore = store;
    }

    public static MemberStore getMemberStore() {
        return memberStore;
    }

    public static void setSharedMemoryStore(SharedMemoryStore store) {
        sharedMemoryStore = store;
    }

    public static SharedMemoryStore getSharedMemoryStore() {
        return sharedMemoryStore;
    }
}
