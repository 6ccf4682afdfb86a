/*
 * Rewrites each type handed to it by the agent. Every assistant added through addConditionBuilder
 * gets the builder in turn, in the order added, and then methods annotated with Metrics are
 * delegated to TimeInterceptor and those with Track to TrackInterceptor.
 */
package com.fr.record.analyzer;

import com.fr.third.net.bytebuddy.agent.builder.AgentBuilder;
import com.fr.third.net.bytebuddy.description.type.TypeDescription;
import com.fr.third.net.bytebuddy.dynamic.DynamicType;
import com.fr.third.net.bytebuddy.implementation.MethodDelegation;
import com.fr.third.net.bytebuddy.matcher.ElementMatchers;
import com.fr.third.net.bytebuddy.utility.JavaModule;

import java.util.ArrayList;
import java.util.List;

public class FineAnalyzerClassTransformer implements AgentBuilder.Transformer {

    /**
     * Created on the first addConditionBuilder call; while null, transform applies only the two
     * annotation rules.
     */
    private List<Assistant> assistants;

    @Override
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
                                            TypeDescription typeDescription,
                                            ClassLoader classLoader,
                                            JavaModule module) {
        if (assistants != null) {
            for (Assistant assistant : assistants) {
                builder = assistant.supply(builder, typeDescription, classLoader, module);
            }
        }

        // 统计指标注解拦截
        return builder.method(ElementMatchers.isAnnotatedWith(Metrics.class))
                .intercept(MethodDelegation.to(TimeInterceptor.class))
                // 功能调用埋点注解
                .method(ElementMatchers.isAnnotatedWith(Track.class))
                .intercept(MethodDelegation.to(TrackInterceptor.class));
    }

    /**
     * Returns this so calls can be chained; FineAnalyzer adds all assistants before installing the
     * agent.
     */
    public FineAnalyzerClassTransformer addConditionBuilder(Assistant assistant) {
        if (assistants == null) {
            assistants = new ArrayList<Assistant>();
        }
        assistants.add(assistant);

        return this;
    }
}
