package com.fr.stable.query.restriction;

/**
 * A limit on the records a query returns.
 */
public interface Restriction {
}
