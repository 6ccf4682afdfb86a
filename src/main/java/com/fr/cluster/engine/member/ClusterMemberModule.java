/*
 * Static holder through which the member activator publishes the persistence, view, node
 * controller and consistency detector it builds, and through which other code reads them. Setters
 * are package-private, so only code in this package can replace them. Getters return null until
 * start has run in cluster mode.
 */
package com.fr.cluster.engine.member;

import com.fr.cluster.core.ClusterView;
import com.fr.cluster.engine.member.consistence.ClusterConsistenceDetector;
import com.fr.cluster.engine.member.controller.ClusterNodeController;
import com.fr.cluster.engine.member.persistence.ClusterPersistence;

/**
 * 集群模块（单例）
 */
public class ClusterMemberModule {

    // 静态组件
    private static ClusterView clusterView;
    private static ClusterPersistence clusterPersistence;
    private static ClusterNodeController clusterNodeController;
    private static ClusterConsistenceDetector clusterConsistenceDetector;

    public static ClusterView getClusterView() {
        return clusterView;
    }

    static void setClusterView(ClusterView clusterView) {
        ClusterMemberModule.clusterView = clusterView;
    }

    public static ClusterPersistence getClusterPersistence() {
        return clusterPersistence;
    }

    static void setClusterPersistence(ClusterPersistence clusterPersistence) {
        ClusterMemberModule.clusterPersistence = clusterPersistence;
    }

    /**
     * Unlike the other getters, the controller getter is package-private, so only this package can
     * drive joins and leaves directly.
     */
    static ClusterNodeController getClusterNodeController() {
        return clusterNodeController;
    }

    static void setClusterNodeController(ClusterNodeController clusterNodeController) {
        ClusterMemberModule.clusterNodeController = clusterNodeController;
    }

    public static ClusterConsistenceDetector getConsistenceDetector() {
        return clusterConsistenceDetector;
    }

    static void setClusterConsistenceDetector(ClusterConsistenceDetector clusterConsistenceDetector) {
        ClusterMemberModule.clusterConsistenceDetector = clusterConsistenceDetector;
    }
}
