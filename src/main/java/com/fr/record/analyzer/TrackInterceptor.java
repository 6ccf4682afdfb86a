package com.fr.record.analyzer;

import com.fr.intelli.record.MetricRegistry;
import com.fr.third.net.bytebuddy.implementation.bind.annotation.RuntimeType;
import com.fr.third.net.bytebuddy.implementation.bind.annotation.SuperCall;

import java.util.concurrent.Callable;

/**
 * Takes Track methods: the record a call returns (such as a mail message) is submitted and handed
 * back to the caller unchanged.
 */
public class TrackInterceptor {

    @RuntimeType
    public static Object intercept(@SuperCall Callable<?> call) throws Exception {
        Object result = call.call();
        if (result != null) {
            MetricRegistry.submit(result);
        }
        return result;
    }
}
