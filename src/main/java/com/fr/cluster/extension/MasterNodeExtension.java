package com.fr.cluster.extension;

import com.fr.cluster.core.ClusterNode;

/**
 * Names the master node of the cluster.
 */
public interface MasterNodeExtension {

    boolean isMaster(ClusterNode node);

    /**
     * Null while the view lists no node.
     */
    ClusterNode getMasterNode();
}
