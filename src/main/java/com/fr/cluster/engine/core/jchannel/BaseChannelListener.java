/*
 * Logs connect, disconnect and close events of a channel at debug level by its cluster name, so
 * subclasses can override just the callback they need, as JChannelFactory does for
 * channelConnected.
 */
package com.fr.cluster.engine.core.jchannel;

import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.Channel;
import com.fr.third.jgroups.ChannelListener;

public class BaseChannelListener implements ChannelListener {

    @Override
    public void channelConnected(Channel channel) {
        FineLoggerFactory.getLogger().debug("Channel {} connected.", channel.getClusterName());
    }

    @Override
    public void channelDisconnected(Channel channel) {
        FineLoggerFactory.getLogger().debug("Channel {} disconnected.", channel.getClusterName());
    }

    @Override
    public void channelClosed(Channel channel) {
        FineLoggerFactory.getLogger().debug("Channel {} closed.", channel.getClusterName());
    }
}
