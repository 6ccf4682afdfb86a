/*
 * Static slots for the Spring ContextLoader and the running application context, filled by the
 * startup code.
 */
package com.fr.startup;

import com.fr.third.springframework.context.ConfigurableApplicationContext;
import com.fr.third.springframework.web.context.ContextLoader;

/**
 * Holds the running Spring context and its loader.
 */
public class SpringContext {

    /**
     * Both fields are volatile, so a value set by the startup thread is seen by other threads
     * without locking.
     */
    private static volatile ContextLoader springLoader;
    private static volatile ConfigurableApplicationContext webApplicationContext;

    public static void setSpringLoader(ContextLoader loader) {
        springLoader = loader;
    }

    public static void setWebApplicationContext(ConfigurableApplicationContext context) {
        webApplicationContext = context;
    }
}
