package com.fr.cluster.engine.member.persistence;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.core.ClusterNodeState;
import com.fr.cluster.core.NodeTrait;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.MapConf;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.transaction.Configurations;
import com.fr.transaction.WorkerAdaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry of the cluster's nodes in the program's database, which every node shares: the IP
 * and name of each node by its id. It is read before any channel exists, to find the other nodes.
 */
public class ClusterDBPersistence extends DefaultConfiguration {

    private static volatile ClusterDBPersistence instance;

    @Identifier("nodeIPs")
    private MapConf<Map<String, String>> nodeIPs = Holders.map(new HashMap<String, String>(), String.class, String.class);

    @Identifier("nodeNames")
    private MapConf<Map<String, String>> nodeNames = Holders.map(new HashMap<String, String>(), String.class, String.class);

    public static ClusterDBPersistence getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(ClusterDBPersistence.class);
        }
        return instance;
    }

    /**
     * This node, or null while it is not registered.
     */
    public ClusterNode getCurrent() {
        String id = MachineMarker.currentID();
        String ip = (String) nodeIPs.get(id);
        return ip == null ? null : new StoredNode(id, (String) nodeNames.get(id), ip);
    }

    /**
     * Registers the node's IP and name when they are new; a node without an IP is not registered.
     */
    public void save(final ClusterNode node) {
        final String id = node.getID();
        if (StringUtils.isBlank(node.getIP())
                || (node.getIP().equals(nodeIPs.get(id)) && StringUtils.equals(node.getName(), (String) nodeNames.get(id)))) {
            return;
        }
        try {
            Configurations.update(new WorkerAdaptor(ClusterDBPersistence.class) {
                @Override
                public void run() {
                    nodeIPs.put(id, node.getIP());
                    nodeNames.put(id, node.getName());
                }
            });
        } catch (RuntimeException e) {
            // another node registering at the same time; its own record reaches the registry too
            FineLoggerFactory.getLogger().warn("Node {} not registered: {}", id, e.getMessage());
        }
    }

    public ClusterNode[] getAll() {
        Map<String, String> names = nodeNames.get();
        List<ClusterNode> nodes = new ArrayList<ClusterNode>();
        for (Map.Entry<String, String> entry : nodeIPs.get().entrySet()) {
            nodes.add(new StoredNode(entry.getKey(), names.get(entry.getKey()), entry.getValue()));
        }
        return nodes.toArray(new ClusterNode[0]);
    }

    private static class StoredNode implements ClusterNode {

        private final String id;
        private final String name;
        private final String ip;

        StoredNode(String id, String name, String ip) {
            this.id = id;
            this.name = name;
            this.ip = ip;
        }

        @Override
        public String getID() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getIP() {
            return ip;
        }

        @Override
        public int getHttpPort() {
            return 0;
        }

        @Override
        public ClusterNodeState getState() {
            return ClusterNodeState.NotStarted;
        }

        @Override
        public NodeTrait getTrait(NodeTrait.Type type) {
            return null;
        }
    }
}
