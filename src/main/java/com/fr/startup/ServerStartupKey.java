package com.fr.startup;

import com.fr.module.BaseStableKey;
import com.fr.module.StableKey;

/**
 * Keys the server start reads from the module tree.
 */
public interface ServerStartupKey {

    /**
     * Packages scanned into the Spring context once the modules have started.
     */
    StableKey<String> SPRING_SCAN_PATH = new BaseStableKey<String>();
}
