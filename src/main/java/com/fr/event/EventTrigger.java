package com.fr.event;

/**
 * Fires events, now or in the background.
 */
public interface EventTrigger {

    void fire(Event<Null> event);

    <T> void fire(Event<T> event, T param);

    void asyncFire(Event<Null> event);

    <T> void asyncFire(Event<T> event, T param);
}
