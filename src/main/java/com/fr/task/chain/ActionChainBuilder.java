/*
 * Collects actions in the order the with calls add them, keeping duplicates. build gives the chain
 * a copy of the list, so a later with call leaves an already built chain unchanged.
 */
package com.fr.task.chain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds an ActionChain whose actions give results of type T.
 */
public class ActionChainBuilder<T> {

    private final List<AbstractAction<T>> actions = new ArrayList<AbstractAction<T>>();

    public static <T> ActionChainBuilder<T> newBuilder(Class<T> type) {
        return new ActionChainBuilder<T>();
    }

    @SafeVarargs
    public final ActionChainBuilder<T> with(AbstractAction<T>... actions) {
        this.actions.addAll(Arrays.asList(actions));
        return this;
    }

    public ActionChain<T> build() {
        return new ActionChain<T>(new ArrayList<AbstractAction<T>>(actions));
    }
}
