package com.fr.cluster.engine.base;

import com.fr.cluster.core.ClusterNode;
import com.fr.third.jgroups.Address;

import java.util.List;

/**
 * Maps channel addresses to cluster nodes and back.
 */
public interface AddressConverter {

    /**
     * Null when the node of the address is not known.
     */
    ClusterNode transform(Address address);

    /**
     * The member address of the node; null for a null node, which means every member.
     */
    Address transformAddress(ClusterNode node, List<Address> members);
}
