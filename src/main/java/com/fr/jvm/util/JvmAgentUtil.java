package com.fr.jvm.util;

/**
 * Runs work that may happen only once in the whole JVM, such as loading a native agent, whose own
 * check tells whether it already happened (maybe through another class loader).
 */
public class JvmAgentUtil {

    public interface UniqueAction extends Runnable {

        boolean hasRun();
    }

    public static synchronized void runOnce(UniqueAction action) {
        if (!action.hasRun()) {
            action.run();
        }
    }
}
