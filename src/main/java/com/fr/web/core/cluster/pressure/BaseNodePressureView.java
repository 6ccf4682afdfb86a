/*
 * Supplies the shared parts of a node pressure view. Subclasses implement getNodePressure for a
 * single node ID. This base class reuses that method both for the local node and for each cluster
 * node in the Member state.
 */
package com.fr.web.core.cluster.pressure;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.stable.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * 父类实现一些基本公用方法
 */
public abstract class BaseNodePressureView implements NodePressureView {
    /**
     * Read once when the class loads, so it keeps the ID that the cluster view reported as current
     * at that moment.
     */
    public static final String CURRENT_NODE_ID = ClusterBridge.getView().getCurrent().getID();


    @Override
    public ValuatedNode getCurrentNodePressure() {
        return getNodePressure(CURRENT_NODE_ID);
    }

    @Override
    public List<ValuatedNode> getNodePressures() {
        List<ValuatedNode> nodes = new ArrayList<ValuatedNode>();
        List<ClusterNode> clusterNodes = ClusterBridge.getView().listNodes(new Filter<ClusterNode>() {
            @Override
            public boolean accept(ClusterNode clusterNode) {
                return clusterNode.getState() == ClusterNodeState.Member;
            }
        });

        // Nodes for which getNodePressure returns null are skipped, so the list can be shorter
        // than the member count, or empty.
        for(ClusterNode clusterNode : clusterNodes){
            String nodeID = clusterNode.getID();
            ValuatedNode valuatedNode = getNodePressure(nodeID);
            if(valuatedNode != null){
                nodes.add(valuatedNode);
            }
        }
        return nodes;
    }
}
