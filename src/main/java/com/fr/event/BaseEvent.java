package com.fr.event;

/**
 * An event known by its identity.
 */
public class BaseEvent<T> implements Event<T> {
}
