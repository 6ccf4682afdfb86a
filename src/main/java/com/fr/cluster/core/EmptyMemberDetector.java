package com.fr.cluster.core;

/**
 * The detector of a node that runs alone: only this node is alive.
 */
public class EmptyMemberDetector implements MemberDetector {

    private static final EmptyMemberDetector INSTANCE = new EmptyMemberDetector();

    public static EmptyMemberDetector getInstance() {
        return INSTANCE;
    }

    private EmptyMemberDetector() {
    }

    @Override
    public boolean alive(ClusterNode node) {
        return EmptyClusterView.getInstance().getCurrent().getID().equals(node.getID());
    }

    @Override
    public boolean isExistOtherNode() {
        return false;
    }
}
