package com.fr.store.impl;

import com.fr.store.Lock;

/**
 * Base of the locks.
 */
public abstract class AbstractLock implements Lock {
}
