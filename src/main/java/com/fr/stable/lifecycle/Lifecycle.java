/*
 * A component with start and stop operations for its lifetime.
 */
package com.fr.stable.lifecycle;

public interface Lifecycle {

    void start();

    void stop();
}
