/*
 * Byte Buddy delegates each Metrics method to intercept, binding the intercepted Method and a
 * callable for the original body. The elapsed wall-clock time is then submitted under the
 * declaring class name plus the method name.
 */
package com.fr.record.analyzer;

import com.fr.intelli.record.MeasureObject;
import com.fr.intelli.record.MetricRegistry;
import com.fr.third.net.bytebuddy.implementation.bind.annotation.Origin;
import com.fr.third.net.bytebuddy.implementation.bind.annotation.RuntimeType;
import com.fr.third.net.bytebuddy.implementation.bind.annotation.SuperCall;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/**
 * Takes Metrics methods: records how long each call took, also when it throws.
 */
public class TimeInterceptor {

    @RuntimeType
    public static Object intercept(@Origin Method method, @SuperCall Callable<?> call) throws Exception {
        long start = System.currentTimeMillis();
        try {
            return call.call();
        } finally {
            String name = method.getDeclaringClass().getName() + "." + method.getName();
            MetricRegistry.submit(new MeasureObject(name, System.currentTimeMillis() - start));
        }
    }
}
