package com.fr.store;

/**
 * Counts the states of one service.
 */
public interface ServiceMonitor {

    long getStateCount();
}
