/*
 * Checked exception that JChannelBuilder.build throws, and itself wraps, when no configuration
 * source is set.
 */
package com.fr.cluster.engine.core.jchannel;

public class NoChannelConfigException extends Exception {

    public NoChannelConfigException(String message) {
        super(message);
    }
}
