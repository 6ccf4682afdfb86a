package com.fr.stable.fun;

/**
 * Gives the workspace directory where shared reuse files are kept.
 */
public interface ModuleShareProcessor {

    String getShareDir();
}
