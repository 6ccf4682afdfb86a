package com.fr.cluster.engine.base;

import com.fr.cluster.core.ClusterNode;
import com.fr.third.jgroups.Address;

import java.util.List;

/**
 * Maps addresses through the node ids they carry and the current cluster view.
 */
public class SystemAddressConverter implements AddressConverter {

    @Override
    public ClusterNode transform(Address address) {
        return ClusterEngineUtils.transformAddress(address);
    }

    @Override
    public Address transformAddress(ClusterNode node, List<Address> members) {
        return ClusterEngineUtils.transformAddress(node, members);
    }
}
