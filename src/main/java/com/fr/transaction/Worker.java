package com.fr.transaction;

import com.fr.config.Configuration;

/**
 * The changes of one transaction, and the configurations they touch.
 */
public interface Worker {

    void run();

    Class<? extends Configuration>[] targets();
}
