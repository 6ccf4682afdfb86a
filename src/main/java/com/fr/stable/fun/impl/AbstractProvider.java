package com.fr.stable.fun.impl;

import com.fr.stable.fun.mark.Mutable;

/**
 * Base of plug-in providers.
 */
public abstract class AbstractProvider implements Mutable {
}
