package com.fr.cluster.engine.member.controller;

/**
 * Leads this node into and out of the cluster.
 */
public interface ClusterNodeController {
}
