package com.fr.event;

/**
 * Listener of events fired without a parameter.
 */
public abstract class ListenerAdaptor extends Listener<Null> {

    @Override
    public void on(Event event, Null param) {
        on(event);
    }

    protected abstract void on(Event event);
}
