package com.fr.stable.lifecycle;

/**
 * Runs executeStart once per start and executeStop only after a successful executeStart, so
 * repeated start or stop calls do nothing.
 */
public abstract class AbstractLifecycle implements Lifecycle {

    private boolean started = false;

    @Override
    public synchronized void start() {
        if (!started) {
            executeStart();
            started = true;
        }
    }

    @Override
    public synchronized void stop() {
        if (started) {
            started = false;
            executeStop();
        }
    }

    protected abstract void executeStart();

    protected abstract void executeStop();
}
