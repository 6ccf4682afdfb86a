/*
 * Stands in for the cluster view when this node runs alone. One shared instance holds a single
 * node built from this machine's id and name, the loopback IP and the detected HTTP port. Lookups
 * and listings can only ever find that node, and refresh ignores any view it is given.
 */
package com.fr.cluster.core;

import com.fr.cluster.engine.core.PortDetectorService;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.stable.Filter;
import com.fr.stable.Filters;
import com.fr.third.jgroups.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a node that runs alone: only itself, known by this machine's node id.
 */
public class EmptyClusterView implements ClusterView {

    private static final EmptyClusterView INSTANCE = new EmptyClusterView();

    /**
     * Each getter reads its source on every call, so a changed machine name or port property shows
     * up without rebuilding the node; the state stays NotStarted and every trait is null.
     */
    private final ClusterNode current = new ClusterNode() {
        @Override
        public String getID() {
            return MachineMarker.currentID();
        }

        @Override
        public String getName() {
            return MachineMarker.currentName();
        }

        @Override
        public String getIP() {
            return "127.0.0.1";
        }

        @Override
        public int getHttpPort() {
            return PortDetectorService.getDetectorPort();
        }

        @Override
        public ClusterNodeState getState() {
            return ClusterNodeState.NotStarted;
        }

        @Override
        public NodeTrait getTrait(NodeTrait.Type type) {
            return null;
        }
    };

    public static EmptyClusterView getInstance() {
        return INSTANCE;
    }

    private EmptyClusterView() {
    }

    @Override
    public ClusterNode getCurrent() {
        return current;
    }

    @Override
    public ClusterNode getNodeById(String id) {
        // A null or foreign id gives null, because equals is called on this node's id rather than
        // on the argument.
        return current.getID().equals(id) ? current : null;
    }

    @Override
    public List<ClusterNode> listNodes() {
        return listNodes(Filters.<ClusterNode>all());
    }

    @Override
    public void refresh(View view) {
    }

    @Override
    public List<ClusterNode> listNodes(Filter<ClusterNode> filter) {
        List<ClusterNode> nodes = new ArrayList<ClusterNode>();
        if (filter.accept(current)) {
            nodes.add(current);
        }
        return nodes;
    }
}
