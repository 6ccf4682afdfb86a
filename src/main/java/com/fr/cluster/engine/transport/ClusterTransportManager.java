/*
 * Builds and registers cluster contexts, each wrapping one JGroups channel. A caller asks
 * newContextBuilder for a builder, either for a protocol stack type, whose channel JChannelFactory
 * creates, or for a ready channel under a given name; that name must not already be in the context
 * map. The builder collects options, and build creates a receiver repo, sets own-message
 * discarding and wires a JGroups MessageDispatcher whose handler forwards to the chosen dispatcher
 * and repo. It then connects the channel, starts the dispatcher and stores the context under the
 * channel's cluster name. removeContext frees a name so a new builder can be made for it.
 */
package com.fr.cluster.engine.transport;

import com.fr.cluster.engine.core.jchannel.JChannelFactory;
import com.fr.cluster.engine.core.jchannel.ProtocolStackType;
import com.fr.cluster.engine.transport.context.ClusterContext;
import com.fr.cluster.engine.transport.context.ClusterContextBuilder;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiverRepo;
import com.fr.cluster.engine.transport.context.ClusterMessageSender;
import com.fr.cluster.engine.transport.context.components.ClusterMessageDispatcher;
import com.fr.cluster.engine.transport.context.impl.DefaultMessageDispatcher;
import com.fr.cluster.engine.transport.context.impl.FineClusterContext;
import com.fr.cluster.engine.transport.context.impl.FineClusterMessageSender;
import com.fr.cluster.engine.transport.context.impl.FineClusterReceiverRepo;
import com.fr.cluster.engine.transport.context.impl.adaptor.RequestHandlerAdaptor;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.MembershipListener;
import com.fr.third.jgroups.MessageListener;
import com.fr.third.jgroups.blocks.MessageDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * 集群数据传输的管理器。
 * <br/>
 * 用于设置MessageDispatcher，Membership，MessageSender，Handler等
 *
 * 
 */
public class ClusterTransportManager {
    /**
     * Single shared manager, so every caller checks and fills the same context map.
     */
    private static final ClusterTransportManager INSTANCE = new ClusterTransportManager();

    /**
     * 保存外部请求新建的集群通道上下文
     */
    private final Map<String, ClusterContext> contextMap = new HashMap<String, ClusterContext>();

    private ClusterTransportManager() {
    }

    public static ClusterTransportManager getInstance() {
        return INSTANCE;
    }

    /**
     * Rejects a type whose name already has a stored context; build connects with type.getName()
     * and stores under the channel's cluster name, so a second builder for the same type fails
     * here.
     */
    public ClusterContextBuilder newContextBuilder(ProtocolStackType type) {
        if (contextMap.containsKey(type.getName())) {
            throw new RuntimeException("Already build context by type:" + type.getName());
        }

        return new ContextBuilder(type);
    }

    /**
     * Same duplicate check keyed by channelName, though the error message reports the channel's
     * own cluster name.
     */
    public ClusterContextBuilder newContextBuilder(String channelName, JChannel channel) {
        if (contextMap.containsKey(channelName)) {
            throw new RuntimeException("Already build context by type:" + channel.getClusterName());
        }

        return new ContextBuilder(channelName, channel);
    }

    /**
     * Frees the name so newContextBuilder accepts it again; the stored context itself is only
     * dropped from the map, not closed.
     */
    public void removeContext(String name) {
        contextMap.remove(name);
    }

    /**
     * Null contexts and empty names are ignored, and a repeated name replaces the earlier entry.
     */
    private void save(String name, ClusterContext context) {
        if (context == null || StringUtils.isEmpty(name)) {
            return;
        }

        contextMap.put(name, context);
    }

    /**
     * Holds options for one channel; defaults are own messages discarded, force sync all off, and
     * no dispatcher or listeners until set.
     */
    private class ContextBuilder implements ClusterContextBuilder {
        private final JChannel channel;
        private final String channelName;
        private boolean discardOwnMessage;
        private boolean forceSyncAll;

        private ClusterMessageDispatcher<?> dispatcher;
        private MembershipListener membershipListener;
        private MessageListener messageListener;

        /**
         * The channel is created here, when the builder is made, not when build runs.
         */
        ContextBuilder(ProtocolStackType type) {
            this.discardOwnMessage = true;
            this.forceSyncAll = false;

            this.channel = JChannelFactory.build(type);
            this.channelName = type.getName();
        }

        ContextBuilder(String channelName, JChannel channel) {
            this.discardOwnMessage = true;
            this.forceSyncAll = false;

            this.channel = channel;
            this.channelName = channelName;
        }

        @Override
        public ClusterContextBuilder setDiscardOwnMessage(boolean discardOwnMessage) {
            this.discardOwnMessage = discardOwnMessage;

            return this;
        }

        @Override
        public ClusterContextBuilder setForceSyncAll(boolean forceSyncAll) {
            this.forceSyncAll = forceSyncAll;

            return this;
        }

        @Override
        public ClusterContextBuilder setMessageDispatcher(ClusterMessageDispatcher<?> dispatcher) {
            this.dispatcher = dispatcher;
            return this;
        }

        @Override
        public ClusterContextBuilder setMembershipListener(MembershipListener membershipListener) {
            this.membershipListener = membershipListener;

            return this;
        }

        @Override
        public ClusterContextBuilder setMessageListener(MessageListener messageListener) {
            this.messageListener = messageListener;

            return this;
        }

        /**
         * One repo is created first and shared by the request handler inside the sender and by the
         * returned context.
         */
        @Override
        public ClusterContext build() {
            ClusterMessageReceiverRepo repo = new FineClusterReceiverRepo();
            ClusterMessageSender sender = buildSender(repo);

            FineClusterContext context = new FineClusterContext(sender, repo, forceSyncAll);
            // The key is the channel's cluster name, which is set by the connect call inside
            // buildSender.
            save(this.channel.getClusterName(), context);

            return context;
        }

        private ClusterMessageSender buildSender(ClusterMessageReceiverRepo repo) {
            // Applied before connect so it is in effect from the channel's first message.
            this.channel.setDiscardOwnMessages(this.discardOwnMessage);

            ClusterMessageDispatcher<?> dispatcher = buildMessageDispatcher();
            // The JGroups dispatcher is made before connect; its listeners may be null, and its
            // handler passes requests to the chosen dispatcher and the repo.
            MessageDispatcher messageDispatcher = buildJDispatcher(this.channel, repo, dispatcher);

            try {
                this.channel.connect(this.channelName);
            } catch (Exception e) {
                // A failed connect is logged and thrown: no dispatcher is started and no context
                // is returned over an unconnected channel.
                FineLoggerFactory.getLogger().error(e.getMessage(), e);
                throw new RuntimeException(e);
            }

            // Reached only after a successful connect.
            messageDispatcher.start();

            return new FineClusterMessageSender(this.channel, messageDispatcher, dispatcher);
        }

        private ClusterMessageDispatcher<?> buildMessageDispatcher() {
            // With no dispatcher set, the shared DefaultMessageDispatcher instance is used.
            if (this.dispatcher == null) {
                return DefaultMessageDispatcher.getInstance();
            }

            return this.dispatcher;
        }

        private MessageDispatcher buildJDispatcher(JChannel channel, ClusterMessageReceiverRepo  repo, ClusterMessageDispatcher<?> dispatcher) {
            return new MessageDispatcher(channel, messageListener, membershipListener, new RequestHandlerAdaptor(dispatcher, repo));
        }
    }
}
