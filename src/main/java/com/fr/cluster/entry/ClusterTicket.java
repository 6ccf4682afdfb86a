package com.fr.cluster.entry;

import com.fr.cluster.core.ClusterNode;

/**
 * Taken by a part of the program that needs the cluster: it is told before this node joins,
 * given the cluster's tools once it has, brought up to date with the master node, and told when
 * this node leaves.
 */
public interface ClusterTicket {

    void beforeJoin();

    void approach(ClusterToolKit kit);

    void catchUpWith(ClusterNode node);

    void afterJoin();

    void onLeft();
}
