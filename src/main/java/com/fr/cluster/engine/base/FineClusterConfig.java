package com.fr.cluster.engine.base;

import com.fr.cluster.base.ClusterConfig;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.config.ConfigContext;
import com.fr.config.DefaultConfiguration;
import com.fr.config.Identifier;
import com.fr.config.holder.Conf;
import com.fr.config.holder.factory.Holders;
import com.fr.config.holder.impl.MapConf;
import com.fr.third.jgroups.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the cluster this node belongs to. The cluster id names the channel of each
 * protocol stack. It is read while the program's database starts (the database cache is named
 * after its stack), before any stored configuration can be read, so it is not a stored one; every
 * node has the same id. The transport settings the channels are built with are stored.
 */
public class FineClusterConfig extends DefaultConfiguration implements ClusterConfig {

    private static volatile FineClusterConfig instance;

    private static final String CLUSTER_ID = "default";

    /**
     * The transport of the channels; anything but UDP and TCP_NIO is plain TCP.
     */
    public enum Protocol {
        TCP, TCP_NIO, UDP
    }

    /**
     * Off: the program starts alone, and the cluster modules leave the standalone parts in place.
     */
    @Identifier("cluster")
    private Conf<Boolean> cluster = Holders.simple(false);

    @Identifier("protocol")
    private Conf<Protocol> protocol = Holders.simple(Protocol.TCP);

    /**
     * The network card a channel binds to when the stored IP of this node is not one of its own;
     * the name is a JGroups bind_addr value.
     */
    @Identifier("ncSelectionStrategy")
    private Conf<Util.AddressScope> ncSelectionStrategy = Holders.simple(Util.AddressScope.NON_LOOPBACK);

    /**
     * First port of each stack type; a type without an entry starts at its default port.
     */
    @Identifier("jChannelStartPorts")
    private MapConf<Map<ProtocolStackType, Integer>> jChannelStartPorts
            = Holders.map(new HashMap<ProtocolStackType, Integer>(), ProtocolStackType.class, Integer.class);

    @Identifier("mCastAddress")
    private Conf<String> mCastAddress = Holders.simple("228.8.8.8");

    public static FineClusterConfig getInstance() {
        if (instance == null) {
            instance = ConfigContext.getConfigInstance(FineClusterConfig.class);
        }
        return instance;
    }

    @Override
    public boolean isCluster() {
        return cluster.get();
    }

    public void setCluster(boolean cluster) {
        this.cluster.set(cluster);
    }

    public void setNCSelectionStrategy(Util.AddressScope strategy) {
        this.ncSelectionStrategy.set(strategy);
    }

    public String getClusterID() {
        return CLUSTER_ID;
    }

    public Protocol getProtocol() {
        return protocol.get();
    }

    public Util.AddressScope getNCSelectionStrategy() {
        return ncSelectionStrategy.get();
    }

    public int getJChannelStartPort(ProtocolStackType type) {
        Integer port = (Integer) jChannelStartPorts.get(type);
        return port == null ? type.getDefaultStartPort() : port;
    }

    public void setJChannelStartPort(ProtocolStackType type, int port) {
        jChannelStartPorts.put(type, port);
    }

    public String getMCastAddress() {
        return mCastAddress.get();
    }
}
