package com.fr.runtime;

import com.fr.log.FineLoggerFactory;

/**
 * The runtime the program starts in, before any module.
 */
public class FineRuntime {

    public static void start() {
        FineLoggerFactory.getLogger().info("Runtime started on Java {} ({})",
                System.getProperty("java.version"), System.getProperty("java.vm.name"));
    }
}
