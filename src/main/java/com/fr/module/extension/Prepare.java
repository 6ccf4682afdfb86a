package com.fr.module.extension;

/**
 * An activator that contributes values before any module of the tree starts.
 */
public interface Prepare {

    void prepare();
}
