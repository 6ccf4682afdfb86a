package com.fr.cluster.engine.base;

import com.fr.cluster.ClusterBridge;
import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.core.jchannel.MachineMarker;
import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.util.ExtendedUUID;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps channel addresses to cluster nodes. Every address of this program is a MachineMarker that
 * carries the id of its node.
 */
public class ClusterEngineUtils {

    /**
     * The node id an address carries; null when it carries none.
     */
    public static String getIDFromAddress(Address address) {
        if (address instanceof ExtendedUUID) {
            byte[] id = ((ExtendedUUID) address).get(MachineMarker.MACHINE_CODE);
            return id == null ? null : new String(id);
        }
        return null;
    }

    /**
     * The member address of the node; null when the node is null or not among the members.
     */
    public static Address transformAddress(ClusterNode node, List<Address> members) {
        return node == null ? null : transformAddress(node.getID(), members);
    }

    public static Address transformAddress(String nodeId, List<Address> members) {
        for (Address address : members) {
            if (nodeId.equals(getIDFromAddress(address))) {
                return address;
            }
        }
        return null;
    }

    /**
     * The node of the address in the current view; null when the view does not know it.
     */
    public static ClusterNode transformAddress(Address address) {
        return ClusterBridge.getView().getNodeById(getIDFromAddress(address));
    }

    /**
     * The known nodes of the members, in member order.
     */
    public static List<ClusterNode> translateMembers(List<Address> members) {
        List<ClusterNode> nodes = new ArrayList<ClusterNode>();
        for (Address address : members) {
            ClusterNode node = transformAddress(address);
            if (node != null) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * The IPs of every network interface of this machine, loopback included.
     */
    public static Set<String> getAllAddresses() {
        Set<String> addresses = new HashSet<String>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    addresses.add(address.getHostAddress());
                }
            }
        } catch (SocketException e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
        return addresses;
    }
}
