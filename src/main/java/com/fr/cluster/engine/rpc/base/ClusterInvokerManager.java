/*
 * Builds cluster invokers for a class on the cluster context. Each invoker is backed by a
 * client/server connection named after the class. build registers a server that runs incoming
 * invocations through the builder's handler and wraps the outcome in a Result. It then returns an
 * invoker whose calls map to the client's cast (with or without a callback) and to send for one
 * node. build reads the context directly, so setContext must come before any build; a builder made
 * earlier uses whatever context is set when build runs.
 */
package com.fr.cluster.engine.rpc.base;

import com.fr.cluster.core.ClusterNode;
import com.fr.cluster.engine.transport.context.ClusterContext;
import com.fr.cluster.message.ClusterClient;
import com.fr.cluster.message.ClusterServer;
import com.fr.cluster.message.components.MessageCastHandler;
import com.fr.cluster.rpc.base.ClusterInvoker;
import com.fr.cluster.rpc.base.ClusterInvokerBuilder;
import com.fr.cluster.rpc.base.ClusterInvokerFactory;
import com.fr.cluster.rpc.base.InvokeCallback;
import com.fr.cluster.rpc.base.InvokerHandler;
import com.fr.rpc.Invocation;
import com.fr.rpc.Result;
import com.fr.rpc.serialization.InvocationSerializer;
import com.fr.rpc.serialization.ResultSerializer;
import com.fr.stable.CommonUtils;

import java.util.Map;

/**
 * Makes invokers on the connections of the cluster context it is given (the core channel's).
 * An invoker's connection is named after its class, so the invokers of a class on every node
 * reach each other; each call runs through the invoker handler of the receiving node.
 */
public class ClusterInvokerManager implements ClusterInvokerFactory {

    private static final ClusterInvokerManager INSTANCE = new ClusterInvokerManager();

    /**
     * Volatile, so a context set on one thread is seen by builds on other threads.
     */
    private volatile ClusterContext context;

    public static ClusterInvokerManager getInstance() {
        return INSTANCE;
    }

    private ClusterInvokerManager() {
    }

    public void setContext(ClusterContext context) {
        this.context = context;
    }

    @Override
    public ClusterInvokerBuilder createInvokerBuilder(Class<?> clazz) {
        // Each call returns a fresh builder. Its settings stay unset (timeout 0, null handler and
        // serializers) until the caller sets them.
        return new Builder(clazz);
    }

    private class Builder implements ClusterInvokerBuilder {

        private final Class<?> clazz;
        private long timeout;
        private InvokerHandler handler;
        private InvocationSerializer requestSerializer;
        private ResultSerializer responseSerializer;

        Builder(Class<?> clazz) {
            this.clazz = clazz;
        }

        @Override
        public ClusterInvokerBuilder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        @Override
        public ClusterInvokerBuilder setInvokerHandler(InvokerHandler handler) {
            this.handler = handler;
            return this;
        }

        @Override
        public ClusterInvokerBuilder setRequestSerializer(InvocationSerializer serializer) {
            this.requestSerializer = serializer;
            return this;
        }

        @Override
        public ClusterInvokerBuilder setResponseSerializer(ResultSerializer serializer) {
            this.responseSerializer = serializer;
            return this;
        }

        @Override
        public ClusterInvoker build() {
            // The handler is captured when build runs, so changing the builder afterwards does not
            // affect invokers already built.
            final InvokerHandler invokerHandler = handler;
            // Naming the connection after the class is what pairs this invoker with the same
            // class's invokers on other nodes.
            final ClusterClient<Invocation, Result> client = context.newBuilder(new ClusterServer<Invocation, Result>() {
                @Override
                public Result handle(ClusterNode from, Invocation invocation) {
                    try {
                        // Any Throwable from the handler comes back as an error Result instead of
                        // propagating, so the calling node receives it among its results.
                        return Result.value(invokerHandler.handle(invocation));
                    } catch (Throwable e) {
                        return Result.error(e);
                    }
                }
            }).setName(CommonUtils.classNameAsMark(clazz))
                    .setTimeout(timeout)
                    .setRequestSerializer(requestSerializer)
                    .setResponseSerializer(responseSerializer)
                    .build();
            return new ClusterInvoker() {
                @Override
                public Map<ClusterNode, Result> invokeAll(Invocation invocation) throws Exception {
                    // The map holds one Result per node that answered, keyed by node, as the
                    // client's cast gives it.
                    return client.cast(invocation);
                }

                @Override
                public void invokeAll(final Invocation invocation, final InvokeCallback callback) throws Exception {
                    // The callback receives the original invocation along with the results, so one
                    // callback can serve several calls.
                    client.cast(invocation, new MessageCastHandler<Result>() {
                        @Override
                        public void done(Map<ClusterNode, Result> results) {
                            callback.done(invocation, results);
                        }
                    });
                }

                @Override
                public Result invoke(ClusterNode node, Invocation invocation) throws Exception {
                    // A call to a single node that returns that node's Result, which may be an
                    // error Result from its handler.
                    return client.send(node, invocation);
                }
            };
        }
    }
}
