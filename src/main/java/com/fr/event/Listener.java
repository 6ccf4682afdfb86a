package com.fr.event;

/**
 * Called when an event it listens to is fired.
 */
public abstract class Listener<T> {

    public abstract void on(Event event, T param);
}
