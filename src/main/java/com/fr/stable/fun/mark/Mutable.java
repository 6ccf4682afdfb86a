package com.fr.stable.fun.mark;

/**
 * A plug-in extension point; implementations report the API level they were written against.
 */
public interface Mutable {

    int currentAPILevel();
}
