/*
 * Holds one master extension that picks the master from the current cluster view on each call,
 * with nothing cached. The master is the listed node with the smallest START_TIME trait, and nodes
 * without that trait are skipped.
 */
package com.fr.cluster.extension;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.NodeTrait;

/**
 * Gives the cluster's extensions. The master node is the listed node that started first.
 */
public class ClusterExtensionLoader {

    private static final ClusterExtensionLoader INSTANCE = new ClusterExtensionLoader();

    private final MasterNodeExtension masterExtension = new MasterNodeExtension() {
        @Override
        public boolean isMaster(ClusterNode node) {
            ClusterNode master = getMasterNode();
            // Comparing ids rather than objects works for any ClusterNode implementation passed
            // in.
            return master != null && master.getID().equals(node.getID());
        }

        @Override
        public ClusterNode getMasterNode() {
            ClusterNode master = null;
            for (ClusterNode node : ClusterBridge.getView().listNodes()) {
                NodeTrait start = node.getTrait(NodeTrait.Type.START_TIME);
                // The strict less-than keeps the earlier listed node on a tie. Example: start
                // times 200, 100, 100 pick the second node. The master's trait is never null here,
                // because only a node with a trait can become master.
                if (start != null && (master == null || start.compareTo(master.getTrait(NodeTrait.Type.START_TIME)) < 0)) {
                    master = node;
                }
            }
            return master;
        }
    };

    public static ClusterExtensionLoader getInstance() {
        return INSTANCE;
    }

    public MasterNodeExtension getMasterExtension() {
        return masterExtension;
    }
}
