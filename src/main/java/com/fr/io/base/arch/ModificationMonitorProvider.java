package com.fr.io.base.arch;

/**
 * Notices files changed in the repository behind the program's back.
 */
public interface ModificationMonitorProvider extends Runnable {

    void start();

    void stop();

    /**
     * Looks for changes now.
     */
    void check();
}
