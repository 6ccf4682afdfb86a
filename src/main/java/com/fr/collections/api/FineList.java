package com.fr.collections.api;

import java.util.List;

/**
 * A list that may be shared by the nodes of a cluster.
 */
public interface FineList<E> extends List<E> {
}
