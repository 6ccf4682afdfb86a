package com.fr.stable.query.sort;

/**
 * One sort or group-by entry of a query.
 */
public interface SortItem {
}
