package com.fr.cluster.core;

/**
 * The member memory of a node that runs alone: nothing to clear.
 */
public class EmptyMemberStore implements MemberStore {

    private static final EmptyMemberStore INSTANCE = new EmptyMemberStore();

    public static EmptyMemberStore getInstance() {
        return INSTANCE;
    }

    private EmptyMemberStore() {
    }

    @Override
    public void start() {
    }
}
