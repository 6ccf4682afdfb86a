package com.fr.cluster.core;

/**
 * The publish board of a node that runs alone: nobody reads it, so nothing is kept.
 */
public class EmptyMemberPublishCenter implements MemberPublishCenter {

    private static final EmptyMemberPublishCenter INSTANCE = new EmptyMemberPublishCenter();

    public static EmptyMemberPublishCenter getInstance() {
        return INSTANCE;
    }

    private EmptyMemberPublishCenter() {
    }

    @Override
    public void publish(String key, String message, long timeout) {
    }

    @Override
    public void publish(String key, String message) {
    }

    @Override
    public void removeMessage(String key) {
    }

    @Override
    public String getPublishMessage(String key, String memberId) {
        return null;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
