/*
 * Builds named cluster channels around typed servers and saves them in the receiver repository so
 * incoming messages can find them. A builder collects the name, serializers, timeout and tags. Its
 * build step fills any gaps with defaults, derives JGroups request options, creates the channel
 * and saves it. Every channel built here shares the context's one sender. Each channel takes a
 * scope number from a counter shared by the whole context, unless forceSyncAll is set, in which
 * case every channel gets scope 0.
 */
package com.fr.cluster.engine.transport.context.impl;

import com.fr.cluster.engine.transport.context.ClusterContext;
import com.fr.cluster.engine.transport.context.ClusterMessageReceiverRepo;
import com.fr.cluster.engine.transport.context.ClusterMessageSender;
import com.fr.cluster.message.ClusterClient;
import com.fr.cluster.message.ClusterConnectionFactory;
import com.fr.cluster.message.ClusterServer;
import com.fr.serialization.Serializer;
import com.fr.serialization.SerializerSummaryAdaptor;
import com.fr.stable.CommonUtils;
import com.fr.stable.StringUtils;
import com.fr.third.jgroups.Message;
import com.fr.third.jgroups.blocks.RequestOptions;
import com.fr.third.jgroups.blocks.ResponseMode;

import java.util.concurrent.atomic.AtomicInteger;

public class FineClusterContext implements ClusterContext {

    private final ClusterMessageSender sender;
    private final ClusterMessageReceiverRepo receiverRepo;
    /**
     * Backs getScope; shared by every builder of this context and only ever incremented.
     */
    private final AtomicInteger scope = new AtomicInteger();
    /**
     * When true, every channel uses scope 0 instead of a distinct number, and the counter is not
     * touched.
     */
    private final boolean forceSyncAll;

    public FineClusterContext(ClusterMessageSender sender, ClusterMessageReceiverRepo receiverRepo, boolean forceSyncAll) {
        assert sender != null;
        assert receiverRepo != null;

        this.forceSyncAll = forceSyncAll;
        this.receiverRepo = receiverRepo;
        this.sender = sender;
    }

    @Override
    public ClusterMessageSender getMessageSender() {
        return sender;
    }

    @Override
    public ClusterMessageReceiverRepo getReceiverRepo() {
        return receiverRepo;
    }

    @Override
    public <Request, Response> ClusterClient<Request, Response> build(ClusterServer<Request, Response> server) {
        // Shortcut for a builder with every option left at its default.
        return new ConnectionBuilder<Request, Response>(server).build();
    }

    @Override
    public <Request, Response> ClusterConnectionFactory.Builder<Request, Response> newBuilder(ClusterServer<Request, Response> server) {
        return new ConnectionBuilder<Request, Response>(server);
    }

    /**
     * Hands out 1, 2, 3 and so on to successive channels. Once the counter reaches 32767, the next
     * call throws, so at most 32767 non-zero scopes are issued per context.
     */
    private short getScope() {
        if (forceSyncAll) {
            return 0;
        }

        if (scope.get() == Short.MAX_VALUE) {
            // scope 是 short，到达最大值后不再分配
            throw new RuntimeException("Upper limit of arrival.");
        }

        return (short) scope.incrementAndGet();
    }

    private class ConnectionBuilder<Request, Response> implements ClusterConnectionFactory.Builder<Request, Response> {

        /**
         * Ten seconds in milliseconds; used when no timeout was set or it was set to 0.
         */
        private static final long DEFAULT_TIMEOUT = 10 * 1000;

        private final ClusterServer<Request, Response> server;
        /**
         * Left null or 0 until build resolves them in initConfig.
         */
        private String name;
        private Serializer<Request> requestSerializer;
        private Serializer<Response> responseSerializer;
        private long timeout;
        private ClusterClient.MessageTag[] defaultTag;
        private RequestOptions requestOptions;
        private MessageSerializer<Request, Response> messageSerializer;


        ConnectionBuilder(ClusterServer<Request, Response> server) {
            assert server != null;
            this.server = server;
        }

        @Override
        public ClusterConnectionFactory.Builder<Request, Response> setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public ClusterConnectionFactory.Builder<Request, Response> setRequestSerializer(Serializer<Request> serializer) {
            this.requestSerializer = serializer;
            return this;
        }

        @Override
        public ClusterConnectionFactory.Builder<Request, Response> setResponseSerializer(Serializer<Response> serializer) {
            this.responseSerializer = serializer;
            return this;
        }

        @Override
        public ClusterConnectionFactory.Builder<Request, Response> setTimeout(long timeoutInMilliseconds) {
            this.timeout = timeoutInMilliseconds;
            return this;
        }

        @Override
        public ClusterConnectionFactory.Builder<Request, Response> setDefaultMessageTags(ClusterClient.MessageTag[] messageTag) {
            this.defaultTag = messageTag;
            return this;
        }

        @Override
        public ClusterClient<Request, Response> build() {
            // Defaults must be resolved first, because the channel constructor asserts a non-blank
            // name and non-null serializer and options.
            this.initConfig();

            FineChannel<Request, Response> connection = new FineChannel<Request, Response>(
                    this.server,
                    this.name,
                    FineClusterContext.this.getMessageSender(),
                    this.messageSerializer,
                    this.requestOptions);

            // Saved under its name, so in FineClusterReceiverRepo a later channel with the same
            // name replaces this one. Each build call also draws a new scope.
            FineClusterContext.this.receiverRepo.save(connection);

            return connection;
        }

        private void initConfig() {
            this.initName();
            this.initMessageSerializer();
            this.initRequestOptions();
        }

        private void initRequestOptions() {
            // Only exactly 0 counts as unset; a negative value is passed on unchanged.
            if (this.timeout == 0) {
                this.timeout = DEFAULT_TIMEOUT;
            }
            // GET_ALL makes each call wait for replies from all targeted members, up to the
            // timeout.
            this.requestOptions = new RequestOptions()
                    .setMode(ResponseMode.GET_ALL)
                    .setScope(FineClusterContext.this.getScope())
                    .setTimeout(this.timeout)
                    .setFlags(this.getFlags());
        }

        /**
         * No tags means null flags. Otherwise each tag maps to the JGroups flag with the same
         * numeric value, and the order is kept.
         */
        private Message.Flag[] getFlags() {
            ClusterClient.MessageTag[] tag = this.defaultTag;
            if (tag == null) {
                return null;
            }

            Message.Flag[] flags = new Message.Flag[tag.length];
            for (int i = 0; i < tag.length; i++) {
                flags[i] = convertFlag(tag[i]);
            }

            return flags;
        }

        /**
         * Linear search by numeric value; a tag with no matching flag leaves null in that slot of
         * the flag array.
         */
        private Message.Flag convertFlag(ClusterClient.MessageTag jTag) {
            for (Message.Flag flag : Message.Flag.values()) {
                if (flag.value() == jTag.value()) {
                    return flag;
                }
            }

            return null;
        }

        private void initMessageSerializer() {
            // Either serializer left unset falls back to the shared summary adaptor;
            // MessageSerializer applies the same fallback again.
            if (this.requestSerializer == null) {
                this.requestSerializer = SerializerSummaryAdaptor.get();
            }
            if (this.responseSerializer == null) {
                this.responseSerializer = SerializerSummaryAdaptor.get();
            }
            this.messageSerializer = new MessageSerializer<Request, Response>(
                    this.requestSerializer,
                    this.responseSerializer
            );
        }

        private void initName() {
            // A blank or unset name is replaced with a mark computed from the server's class.
            if (StringUtils.isBlank(name)) {
                this.name = CommonUtils.classNameAsMark(this.server.getClass());
            }
        }

    }
}
