package com.fr.store;

/**
 * Gives the aliases a value is found under.
 */
public interface Converter<T> {

    String[] createAlias(T t);
}
