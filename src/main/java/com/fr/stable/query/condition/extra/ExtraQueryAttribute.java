package com.fr.stable.query.condition.extra;

/**
 * Key of an extra query attribute whose value has type T.
 */
public interface ExtraQueryAttribute<T> {
}
