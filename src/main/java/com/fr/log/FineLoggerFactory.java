package com.fr.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's logger. Messages take slf4j's "{}" placeholders.
 */
public class FineLoggerFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger("com.fr");

    public static Logger getLogger() {
        return LOGGER;
    }
}
