package com.fr.record.analyzer;

import com.fr.third.net.bytebuddy.agent.builder.AgentBuilder;
import com.fr.third.net.bytebuddy.matcher.ElementMatcher;
import com.fr.third.net.bytebuddy.matcher.ElementMatchers;

/**
 * Built either with a matcher and transformer or with an assistant alone. The other fields stay
 * null.
 */
public class AnalyzerConfiguration {

    private ElementMatcher.Junction matcher;
    private Assistant assistant;
    private AgentBuilder.Transformer transformer;

    public static AnalyzerConfiguration create(Assistant assistant) {
        return new AnalyzerConfiguration(null, null, assistant);
    }

    public static AnalyzerConfiguration create(ElementMatcher.Junction matcher, AgentBuilder.Transformer transformer) {
        return new AnalyzerConfiguration(matcher, transformer, null);
    }

    private AnalyzerConfiguration(ElementMatcher.Junction matcher, AgentBuilder.Transformer transformer, Assistant assistant) {
        this.matcher = matcher;
        this.transformer = transformer;
        this.assistant = assistant;
    }

    /**
     * 匹配类
     *
     * @return 类匹配器
     */
    public ElementMatcher.Junction getMatcher() {
        // The caller in FineAnalyzer only asks for this when a transformer is set, that is, for
        // the two-argument create. Relocated third-party classes are left out, as by the default
        // rule.
        return ElementMatchers.not(ElementMatchers.nameStartsWith("com.fr.third")).and(matcher);
    }

    /**
     * 获得切面实现
     *
     * @return 切面代理
     */
    public AgentBuilder.Transformer getTransformer() {
        return transformer;
    }

    public Assistant getAssistant() {
        return assistant;
    }
}
