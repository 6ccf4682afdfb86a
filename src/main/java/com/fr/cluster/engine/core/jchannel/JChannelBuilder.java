/*
 * Builds a JChannel from one configuration source: a config stream, a protocol array or a
 * properties string. Each constructor sets exactly one source, and build tries them in that order.
 * build then applies an optional address generator and name. build turns every failure, a missing
 * source included, into a logged RuntimeException.
 */
package com.fr.cluster.engine.core.jchannel;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.stack.AddressGenerator;
import com.fr.third.jgroups.stack.Protocol;

import java.io.InputStream;

public class JChannelBuilder {

    /**
     * Only the field set by the chosen constructor is non-null; the other two source fields stay
     * null.
     */
    private InputStream configInputStream;
    private Protocol[] stack;
    private String properties;
    private AddressGenerator addressGenerator;
    private String name;

    private JChannelBuilder(InputStream inputStream) {
        this.configInputStream = inputStream;
    }

    private JChannelBuilder(Protocol[] protocols) {
        this.stack = protocols;
    }

    /**
     * This constructor is public while the other two are private, so a properties-based builder
     * can be made without create(String).
     */
    public JChannelBuilder(String properties) {
        this.properties = properties;
    }

    public JChannelBuilder setAddressGenerator(AddressGenerator addressGenerator) {
        this.addressGenerator = addressGenerator;
        return this;
    }

    public JChannelBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public JChannel build() {
        try {
            JChannel jChannel;
            if (configInputStream != null) {
                jChannel = new JChannel(configInputStream);
            } else if (stack != null) {
                jChannel = new JChannel(stack);
            } else if (StringUtils.isNotEmpty(properties)) {
                jChannel = new JChannel(properties);
            } else {
                // This is reached when the chosen source is null, e.g. create((InputStream) null),
                // or when the properties string is empty.
                throw new NoChannelConfigException("Config inputstream or protocol stack should be set for creating a channel.");
            }

            if (addressGenerator != null) {
                jChannel.addAddressGenerator(addressGenerator);
            }
            // An empty or null name leaves whatever name the JChannel would otherwise have.
            if (StringUtils.isNotEmpty(name)) {
                jChannel.setName(name);
            }

            return jChannel;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public static JChannelBuilder create(InputStream inputStream) {
        return new JChannelBuilder(inputStream);
    }

    public static JChannelBuilder create(Protocol[] protocols) {
        return new JChannelBuilder(protocols);
    }

    public static JChannelBuilder create(String properties) {
        return new JChannelBuilder(properties);
    }
}
