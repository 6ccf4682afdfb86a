package com.fr.store.impl;

import com.fr.store.Store;

/**
 * Base of the stores.
 */
public abstract class AbstractStore implements Store {
}
