package com.fr.io.base.listener;

/**
 * Told before and after the repository manager changes what is in service.
 */
public interface RepositoryEventListener {

    void beforeSwitched();

    void afterSwitched();

    void beforeMasked();

    void afterMasked();

    void beforeAttached();

    void afterAttached();

    void beforeOffered();

    void afterOffered();

    void beforeDiscarded();

    void afterDiscarded();
}
