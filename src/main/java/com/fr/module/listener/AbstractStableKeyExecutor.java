package com.fr.module.listener;

import java.util.List;

/**
 * Acts on each value contributed under a key: once when its module starts, once when it stops.
 */
public abstract class AbstractStableKeyExecutor<T> {

    protected abstract void singleStart(T value);

    protected abstract void singleEnd(T value);

    public void startAll(List<T> values) {
        for (T value : values) {
            singleStart(value);
        }
    }

    public void endAll(List<T> values) {
        for (T value : values) {
            singleEnd(value);
        }
    }
}
