/*
 * Gives every RepositoryEventListener callback an empty body, so a subclass overrides only the
 * before or after hooks of the manager actions it cares about.
 */
package com.fr.io.base.listener;

/**
 * A listener that does nothing; override the events wanted.
 */
public abstract class BaseRepositoryEventListener implements RepositoryEventListener {

    @Override
    public void beforeSwitched() {
    }

    @Override
    public void afterSwitched() {
    }

    @Override
    public void beforeMasked() {
    }

    @Override
    public void afterMasked() {
    }

    @Override
    public void beforeAttached() {
    }

    @Override
    public void afterAttached() {
    }

    @Override
    public void beforeOffered() {
    }

    @Override
    public void afterOffered() {
    }

    @Override
    public void beforeDiscarded() {
    }

    @Override
    public void afterDiscarded() {
    }
}
