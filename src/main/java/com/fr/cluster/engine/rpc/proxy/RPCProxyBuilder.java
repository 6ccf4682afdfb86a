/*
 * Builds a cluster RPC proxy for one target bean. Chained setters record settings, and build()
 * turns them into a JDK dynamic proxy over the interfaces of the target's runtime class. At build
 * time any component left unset gets a default: a no-op lock, a logging result handler, the
 * default invoke filter, and a strategy chosen from the async and invokeLocalFirst flags. The
 * cluster invoker comes from the injected ClusterInvokerManager and is set up with the collected
 * serializers and the timeout. Setters must be called before build(), because a proxy keeps the
 * components it was built with.
 */
package com.fr.cluster.engine.rpc.proxy;

import com.fr.base.ClassUtils;
import com.fr.cluster.engine.rpc.base.ClusterInvokerManager;
import com.fr.cluster.engine.rpc.proxy.components.DefaultInvokeFilter;
import com.fr.cluster.engine.rpc.proxy.components.DefaultInvokeStrategyFactory;
import com.fr.cluster.engine.rpc.proxy.components.DefaultRemoteResultHandler;
import com.fr.cluster.lock.ClusterLock;
import com.fr.cluster.rpc.base.ClusterInvoker;
import com.fr.cluster.rpc.base.ClusterInvokerBuilder;
import com.fr.cluster.rpc.base.InvokerHandler;
import com.fr.cluster.rpc.proxy.RPCInvokeStrategy;
import com.fr.cluster.rpc.proxy.RPCProxyFactory;
import com.fr.cluster.rpc.proxy.RemoteResultHandler;
import com.fr.rpc.CastDiscardOwnInvokerHandler;
import com.fr.rpc.DefaultInvokerHandler;
import com.fr.rpc.Invocation;
import com.fr.rpc.serialization.InvocationSerializer;
import com.fr.rpc.serialization.ResultSerializer;
import com.fr.serialization.CommonSerializer;
import com.fr.serialization.Serializer;
import com.fr.serialization.SerializerSummary;
import com.fr.stable.ArrayUtils;
import com.fr.stable.Filter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 *
 * 负责根据ProxyFactory中设置的各种属性 创建 rpc调用桩代码。
 * 创建的逻辑在buildInvoker函数、buildInvokeStrategy函数等中。
 *
 */
public class RPCProxyBuilder<T> implements RPCProxyFactory.Builder<T> {

    private static final String GLOBAL_RPC_LOCK = "__FINE_CLUSTER_RPC_LOCK__";

    private final T target;
    /**
     * Starts as an empty array, so addSerializers can always append to it; the combined array is
     * later wrapped into one serializer in the order the serializers were added.
     */
    private CommonSerializer<?>[] serializers = new CommonSerializer[0];
    private Filter<Invocation> invokeFilter;
    private RPCInvokeStrategy customStrategy;
    private InvokerHandler invokerHandler;
    private RemoteResultHandler resultHandler;
    private ClusterLock lock;
    private boolean async = false;
    private boolean invokeLocalFirst = false;
    /**
     * Passed unchanged to ClusterInvokerBuilder.setTimeout when the invoker is built.
     */
    private long timeout = 5000;

    private ClusterInvokerManager invokerManager;

    /**
     * The bean's runtime class decides both which invoker builder is created and which interfaces
     * the proxy exposes; the null check is an assert, so it only runs when assertions are enabled.
     */
    public RPCProxyBuilder(T bean, ClusterInvokerManager invokerManager) {
        assert bean != null;
        this.target = bean;
        this.invokerManager = invokerManager;
    }


    @Override
    public RPCProxyFactory.Builder<T> addSerializers(CommonSerializer<?>... serializers) {
        if (serializers != null) {
            this.serializers = ArrayUtils.addAll(this.serializers, serializers);
        }
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setResultHandler(RemoteResultHandler resultHandler) {
        this.resultHandler = resultHandler;
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setInvokeFilter(Filter<Invocation> invokeFilter) {
        this.invokeFilter = invokeFilter;
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setClusterLock(ClusterLock lock) {
        this.lock = lock;
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setAsync(boolean async) {
        this.async = async;
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setInvokeLocalFirst(boolean invokeLocalFirst) {
        this.invokeLocalFirst = invokeLocalFirst;
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setInvokerHandler(InvokerHandler invokerHandler) {
        this.invokerHandler = invokerHandler;
        return this;
    }

    @Override
    public RPCProxyFactory.Builder<T> setCustomInvokeStrategy(RPCInvokeStrategy customStrategy) {
        this.customStrategy = customStrategy;
        return this;
    }

    @Override
    public T build() {
        // Each call creates a new invoker, strategy and handler, so two build() calls give two
        // independent proxies.
        return proxy(buildInvokeHandler());
    }

    private InvocationHandler buildInvokeHandler() {
        // The invoker is built first because buildInvoker may fill in the invokerHandler field;
        // the other components only read fields.
        ClusterInvoker invoker = buildInvoker();
        Filter<Invocation> filter = buildInvokeFilter();
        RPCInvokeStrategy strategy = buildInvokeStrategy();
        RemoteResultHandler resultHandler = buildResultHandler();
        ClusterLock lock = buildClusterLock();

        return new RPCProxyHandler(target, invoker,
                strategy, resultHandler, filter, lock);
    }


    private ClusterLock buildClusterLock() {
        if (lock == null) {
            // A no-op lock lets RPCProxyHandler always call lock() and unlock() without a null
            // check.
            return new UselessLock();
        }

        return lock;
    }


    private RemoteResultHandler buildResultHandler() {
        if(resultHandler == null) {
            return new DefaultRemoteResultHandler();
        }

        return resultHandler;
    }


    private RPCInvokeStrategy buildInvokeStrategy() {
        if(customStrategy == null) {
            // Default strategies are used only when no custom strategy is set; otherwise the async
            // and invokeLocalFirst flags are ignored.
            return DefaultInvokeStrategyFactory.getInstance().build(async, invokeLocalFirst);
        } else {
            return customStrategy;
        }
    }

    private Filter<Invocation> buildInvokeFilter() {
        if(invokeFilter == null) {
            return new DefaultInvokeFilter();
        }

        return invokeFilter;
    }

    private ClusterInvoker buildInvoker() {
        // The chosen handler is written back into the field, so a later build() reuses that same
        // instance even if setCustomInvokeStrategy was called in between.
        if (invokerHandler == null) {
            // The default strategies mark each invocation with the current node's ID through
            // CastDiscardOwnInvokerHandler.decorate, which is what this handler is paired with.
            if (customStrategy == null) {  //默认策略下使用CastDiscardOwnInvokerHandler
                invokerHandler = new CastDiscardOwnInvokerHandler(target);
            } else {
                invokerHandler = new DefaultInvokerHandler(target);
            }
        }

        ClusterInvokerBuilder builder = invokerManager.createInvokerBuilder(target.getClass());
        // One wrapped serializer is shared by the request and the response serializers.
        Serializer serializer = SerializerSummary.wrap(serializers);

        return builder.setTimeout(timeout)
                .setInvokerHandler(invokerHandler)
                .setRequestSerializer(new InvocationSerializer(serializer))
                .setResponseSerializer(new ResultSerializer(serializer)).build();
    }



    /**
     * Proxy.newProxyInstance implements only interfaces, so the unchecked cast to T holds only
     * when T is one of the interfaces found for the target's class.
     */
    private T proxy(InvocationHandler handler) {
        Class c = target.getClass();

        Class[] interfaces = getInterfaces(c);
        return (T) Proxy.newProxyInstance(c.getClassLoader(), interfaces, handler);
    }

    private Class[] getInterfaces(Class<?> c) {
        // The set from ClassUtils is copied into an array because Proxy.newProxyInstance takes the
        // interfaces as an array.
        Set<Class<?>> interfaces = ClassUtils.getInterfaces(c);
        return interfaces.toArray(new Class[interfaces.size()]);
    }



    /**
     * 未设置锁时使用的默认锁, 不做任何加锁
     */
    private static class UselessLock implements ClusterLock {

        @Override
        public void lock() {

        }

        @Override
        public void lockInterruptibly() throws InterruptedException {

        }

        @Override
        public boolean tryLock() {
            // Reports failure without taking anything; RPCProxyHandler only ever calls lock() and
            // unlock().
            return false;
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return false;
        }

        @Override
        public void unlock() {

        }

        @Override
        public Condition newCondition() {
            // Returns null, so callers that need a Condition from this lock get none.
            return null;
        }
    }
}
