/*
 * Assembles a cluster context around a JGroups channel that the caller supplies, with options the
 * manager's builder lacks: a custom request handler, receiver repo, address converter and a
 * refresh event on membership changes. build fills each unset part with a default, creates and
 * starts a JGroups MessageDispatcher on the channel, and wraps it in a FineClusterMessageSender
 * and a FineClusterContext. It does not connect the channel and does not record the context in any
 * shared map.
 */
package com.fr.cluster.engine.transport;

import com.fr.cluster.engine.base.AddressConverter;
import com.fr.cluster.engine.base.ClusterCommand;
import com.fr.cluster.engine.core.MembershipListenerAdapter;
import com.fr.cluster.engine.transport.context.ClusterContext;
import com.fr.cluster.engine.transport.context.ClusterContextBuilder;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiverRepo;
import com.fr.cluster.engine.transport.context.components.ClusterMessageDispatcher;
import com.fr.cluster.engine.transport.context.impl.DefaultMessageDispatcher;
import com.fr.cluster.engine.transport.context.impl.FineClusterContext;
import com.fr.cluster.engine.transport.context.impl.FineClusterMessageSender;
import com.fr.cluster.engine.transport.context.impl.FineClusterReceiverRepo;
import com.fr.cluster.engine.transport.context.impl.adaptor.RequestHandlerAdaptor;
import com.fr.event.EventDispatcher;
import com.fr.log.FineLoggerFactory;
import com.fr.third.jgroups.Address;
import com.fr.third.jgroups.JChannel;
import com.fr.third.jgroups.MembershipListener;
import com.fr.third.jgroups.MessageListener;
import com.fr.third.jgroups.View;
import com.fr.third.jgroups.blocks.MessageDispatcher;
import com.fr.third.jgroups.blocks.RequestHandler;

public class DefaultClusterContextBuilder implements ClusterContextBuilder {

    private JChannel channel;
    private MembershipListener membershipListener;
    private MessageListener messageListener;
    private boolean forceSyncAll;

    private RequestHandler requestHandler;

    private boolean discardOwnMessage;

    private ClusterMessageReceiverRepo receiverRepo;
    /**
     * Off by default; when on, build attaches a membership listener so accepted views fire
     * REFRESH.
     */
    private boolean triggerRefreshEvent = false;
    private ClusterMessageDispatcher<?> clusterMessageDispatcher;

    private AddressConverter addressConverter;

    /**
     * forceSyncAll starts false; with the constructor private, create is the only way to get a
     * builder.
     */
    private DefaultClusterContextBuilder(JChannel channel) {
        this.forceSyncAll = false;
        this.channel = channel;
    }

    public static DefaultClusterContextBuilder create(JChannel channel) {
        return new DefaultClusterContextBuilder(channel);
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

    public DefaultClusterContextBuilder setRequestHandler(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;
        return this;
    }

    @Override
    public ClusterContextBuilder setDiscardOwnMessage(boolean discardOwnMessage) {
        this.discardOwnMessage = discardOwnMessage;
        return this;
    }

    @Override
    public DefaultClusterContextBuilder setForceSyncAll(boolean forceSyncAll) {
        this.forceSyncAll = forceSyncAll;
        return this;
    }

    @Override
    public ClusterContextBuilder setMessageDispatcher(ClusterMessageDispatcher<?> clusterMessageDispatcher) {
        this.clusterMessageDispatcher = clusterMessageDispatcher;
        return this;
    }

    public DefaultClusterContextBuilder setReceiverRepo(ClusterMessageReceiverRepo receiverRepo) {
        this.receiverRepo = receiverRepo;
        return this;
    }

    public DefaultClusterContextBuilder setTriggerRefreshEvent(boolean triggerRefreshEvent) {
        this.triggerRefreshEvent = triggerRefreshEvent;
        return this;
    }

    public DefaultClusterContextBuilder setAddressConverter(AddressConverter addressConverter) {
        this.addressConverter = addressConverter;
        return this;
    }

    @Override
    public ClusterContext build() {
        // Defaults are written back into the fields, so a second build reuses the same repo,
        // dispatcher and handler.
        if (receiverRepo == null) {
            this.receiverRepo = new FineClusterReceiverRepo();
        }

        if (this.clusterMessageDispatcher == null) {
            this.clusterMessageDispatcher = DefaultMessageDispatcher.getInstance();
        }

        // A handler supplied by the caller is used as is; the address converter then reaches only
        // the sender, not that handler.
        if (this.requestHandler == null) {
            RequestHandlerAdaptor adaptor = new RequestHandlerAdaptor(clusterMessageDispatcher, receiverRepo);
            if (addressConverter != null) {
                adaptor.setAddressConverter(addressConverter);
            }

            this.requestHandler = adaptor;
        }

        MessageDispatcher dispatcher;
        // When refresh is on and no membership listener was set, a default listener fires REFRESH
        // for each accepted view and logs suspected members; a listener set by the caller takes
        // its place instead.
        if (triggerRefreshEvent) {
            if (membershipListener == null) {
                membershipListener = new MembershipListenerAdapter() {
                    @Override
                    public void viewAccepted(View view) {
                        viewEvent(view);
                    }

                    @Override
                    public void suspect(Address address) {
                        FineLoggerFactory.getLogger().info("suspect member {}", address);
                    }
                };
            }

            dispatcher = new MessageDispatcher(channel, null, membershipListener, requestHandler);
        } else {
            // Otherwise the dispatcher is given only the request handler.
            dispatcher = new MessageDispatcher(channel, requestHandler);
        }

        // Started before the sender is built, so the sender wraps a running dispatcher.
        dispatcher.start();

        FineClusterMessageSender sender = new FineClusterMessageSender(channel, dispatcher, clusterMessageDispatcher);
        // The sender gets the same converter as the default adaptor.
        if (addressConverter != null) {
            sender.setAddressConverter(addressConverter);
        }

        return new FineClusterContext(sender, receiverRepo, forceSyncAll);
    }

    /**
     * Fires the REFRESH command carrying the new view through EventDispatcher, then logs the view.
     */
    private void viewEvent(View view) {
        EventDispatcher.fire(ClusterCommand.REFRESH, view);

        FineLoggerFactory.getLogger().info("viewAccepted {}", view);
    }
}
