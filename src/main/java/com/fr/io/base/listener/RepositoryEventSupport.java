package com.fr.io.base.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the listeners of a repository manager; listeners may come and go while it fires.
 */
public class RepositoryEventSupport {

    /**
     * A copy-on-write list lets listeners come and go during a firing: each loop walks the list as
     * it was when the loop began, so a listener added meanwhile is first told on the next firing.
     */
    private final List<RepositoryEventListener> listeners = new CopyOnWriteArrayList<RepositoryEventListener>();

    public void addListener(RepositoryEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RepositoryEventListener listener) {
        listeners.remove(listener);
    }

    public List<RepositoryEventListener> getListeners() {
        // This is the live list, not a copy, so adding to it has the same effect as addListener.
        return listeners;
    }

    /**
     * Each manager action has a pair of methods: the before one calls the matching before hook,
     * the other the after hook. Listeners are called in the order they were added, and one that
     * throws ends the loop before later listeners are told.
     */
    public void fireBeforeSwitched() {
        for (RepositoryEventListener listener : listeners) {
            listener.beforeSwitched();
        }
    }

    public void fireSwitched() {
        for (RepositoryEventListener listener : listeners) {
            listener.afterSwitched();
        }
    }

    public void fireBeforeMasked() {
        for (RepositoryEventListener listener : listeners) {
            listener.beforeMasked();
        }
    }

    public void fireMasked() {
        for (RepositoryEventListener listener : listeners) {
            listener.afterMasked();
        }
    }

    public void fireBeforeAttached() {
        for (RepositoryEventListener listener : listeners) {
            listener.beforeAttached();
        }
    }

    public void fireAttached() {
        for (RepositoryEventListener listener : listeners) {
            listener.afterAttached();
        }
    }

    public void fireBeforeOffered() {
        for (RepositoryEventListener listener : listeners) {
            listener.beforeOffered();
        }
    }

    public void fireOffered() {
        for (RepositoryEventListener listener : listeners) {
            listener.afterOffered();
        }
    }

    public void fireBeforeDiscarded() {
        for (RepositoryEventListener listener : listeners) {
            listener.beforeDiscarded();
        }
    }

    public void fireDiscarded() {
        for (RepositoryEventListener listener : listeners) {
            listener.afterDiscarded();
        }
    }
}
