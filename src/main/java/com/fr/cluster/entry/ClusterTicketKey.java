package com.fr.cluster.entry;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;

/**
 * Modules put their cluster tickets under this key.
 */
public class ClusterTicketKey {

    public static final StableKey<ClusterTicket> KEY = new BaseStableKey<ClusterTicket>();
}
