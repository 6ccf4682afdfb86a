/*
 * Hands out one dynamic proxy per requested class. Each proxy call becomes an Invocation that a
 * WorkspaceInvoker built on the channel runs, and the call then rethrows the returned error or
 * returns the value. Proxies are cached in a concurrent map and built under a lock on the pool, so
 * concurrent get calls for a class store a single proxy. close empties the cache and closes the
 * channel, logging any failure.
 */
package com.fr.workspace.engine.rpc;

import com.fr.base.ClassUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.rpc.Invocation;
import com.fr.rpc.Result;
import com.fr.workspace.engine.channel.WorkspaceChannel;
import com.fr.workspace.pool.WorkObjectPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程rpc方法池
 */
public class WorkspaceProxyPool implements WorkObjectPool {
    private final WorkspaceChannel channel;
    private final WorkspaceInvoker invoker;
    /**
     * Keyed by the requested class; the stored proxy is returned for every later get of that class
     * until close clears the map.
     */
    private final Map<Class, Object> proxyMap = new ConcurrentHashMap<Class, Object>();

    public WorkspaceProxyPool(WorkspaceChannel channel) {
        assert channel != null;

        this.channel = channel;
        this.invoker = new WorkspaceInvoker(channel);
    }

    @Override
    public <T> T get(Class<T> clazz) {
        assert clazz != null;

        if (!proxyMap.containsKey(clazz)) {
            synchronized (this) {
                // Re-checked under the lock because another thread may have stored a proxy between
                // the first check and taking the lock.
                if (!proxyMap.containsKey(clazz)) {
                    Object proxy = proxy(clazz);

                    proxyMap.put(clazz, proxy);
                }
            }
        }

        // Unchecked cast: the caller receives the cached proxy typed as T.
        return (T) proxyMap.get(clazz);
    }

    private <T> T proxy(Class<T> clazz) {
        // The proxy implements the interfaces ClassUtils returns for the class and is defined in
        // the class's own loader.
        Set interfaces = ClassUtils.getInterfaces(clazz);

        return (T) Proxy.newProxyInstance(
                clazz.getClassLoader(),
                (Class[]) interfaces.toArray(new Class[0]),
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        Invocation invocation = Invocation.create(method, args);
                        Result result = invoker.invoke(invocation);

                        // A remote error is thrown as is, so callers see that Throwable rather
                        // than a Result.
                        if (result.isError()) {
                            throw result.getError();
                        }

                        return result.getValue();
                    }
                }
        );
    }

    @Override
    public void close() {
        // Any exception from clearing or closing is logged and swallowed, so close itself never
        // throws.
        try {
            proxyMap.clear();

            channel.close();
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
        }
    }
}
