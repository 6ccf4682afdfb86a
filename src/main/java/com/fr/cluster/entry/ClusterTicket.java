package com.fr.cluster.entry;

/**
 * Taken by a part of the program that needs the cluster: it is told before this node joins and
 * given the cluster's tools once it has.
 */
public interface ClusterTicket {

    void beforeJoin();

    void approach(ClusterToolKit kit);
}
