/*
 * Byte Buddy calls this listener for each class the agent handles. Only the transformation and
 * error events are overridden, and the other events keep the Adapter's empty behaviour.
 */
package com.fr.record.analyzer;

import com.fr.log.FineLoggerFactory;
import com.fr.third.net.bytebuddy.agent.builder.AgentBuilder;
import com.fr.third.net.bytebuddy.description.type.TypeDescription;
import com.fr.third.net.bytebuddy.dynamic.DynamicType;
import com.fr.third.net.bytebuddy.utility.JavaModule;

/**
 * Logs the classes the analyzer instruments and those it fails on.
 */
public class FineAnalyzerTransformListener extends AgentBuilder.Listener.Adapter {

    @Override
    public void onTransformation(TypeDescription typeDescription, ClassLoader classLoader, JavaModule module,
                                 boolean loaded, DynamicType dynamicType) {
        // Logged at debug level, so it shows only when debug logging is on.
        FineLoggerFactory.getLogger().debug("Fine analyzer instrumented {}.", typeDescription.getName());
    }

    @Override
    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
        // Only reports the failure; nothing is rethrown from here.
        FineLoggerFactory.getLogger().error("Fine analyzer failed to instrument {}.", typeName, throwable);
    }
}
