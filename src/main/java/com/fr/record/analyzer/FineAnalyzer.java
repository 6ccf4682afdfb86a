/*
 * Installs a Byte Buddy class transformation agent at most once and exposes the resulting
 * Instrumentation. init first obtains an Instrumentation through findInstrumentation, then uses
 * build to chain one type rule per configuration that carries a transformer, appends the default
 * metrics rule last and installs the chain. Configurations without a transformer instead hand
 * their assistant to the default transformer. getInstrumentation returns the handle only after a
 * successful install, and any failure leaves the class uninitialized so a later init can try
 * again.
 */
package com.fr.record.analyzer;

import com.fr.intelli.signal.Ignore;
import com.fr.jvm.assist.FineAssist;
import com.fr.log.FineLoggerFactory;
import com.fr.third.net.bytebuddy.agent.ByteBuddyAgent;
import com.fr.third.net.bytebuddy.agent.builder.AgentBuilder;
import com.fr.third.net.bytebuddy.description.type.TypeDescription;
import com.fr.third.net.bytebuddy.matcher.ElementMatcher;
import com.fr.third.net.bytebuddy.matcher.ElementMatchers;
import com.fr.third.net.bytebuddy.utility.JavaModule;

import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Fine 的动态监测工具
 */
public class FineAnalyzer {

    /**
     * Volatile because getInstrumentation reads it without the class lock; writing it after the
     * instrumentation field makes that field visible to such readers.
     */
    private static volatile boolean initialized = false;

    /**
     * Assigned even when installation later fails, but getInstrumentation hides it until
     * initialized is set.
     */
    private static Instrumentation instrumentation = null;

    static {
        FineAssist.initialize();
    }

    private FineAnalyzer() {

    }

    /**
     * 安装并启动动态监测工具
     *
     * @param configurations 初始化配置
     */
    public static synchronized void init(AnalyzerConfiguration... configurations) {
        if (initialized) {
            FineLoggerFactory.getLogger().info("Fine analyzer has been started.");
            return;
        }

        // Returning here leaves initialized false, so a later call tries again to obtain the
        // agent.
        instrumentation = findInstrumentation();
        if (instrumentation == null) {
            return;
        }
        FineLoggerFactory.getLogger().info("Success to start fine analyzer: {}.", instrumentation);

        // 默认匹配规则：全FR以com.fr开头的包、finebi、统计指标注解
        ElementMatcher.Junction defaultMatcher = ElementMatchers.nameStartsWith("com.fr")
                .and(ElementMatchers.not(ElementMatchers.nameStartsWith("com.fr.third")))
                .and(ElementMatchers.not(ElementMatchers.nameStartsWith("com.fr.plugin.A")))
                .or(ElementMatchers.nameStartsWith("com.finebi"))
                .and(ElementMatchers.isAnnotatedWith(EnableMetrics.class));
        // 默认切面实现：支持 ignore、监控注解 的处理
        FineAnalyzerClassTransformer defaultTransformer = new FineAnalyzerClassTransformer();
        // The default matcher above groups left to right as ((com.fr and not com.fr.third and not
        // com.fr.plugin.A) or com.finebi) and annotated with EnableMetrics, so every default match
        // needs that annotation: com.finebi.Foo carrying it matches, com.fr.Bar without it does
        // not.
        try {
            AgentBuilder.Identified.Extendable identified = null;
            // 第一步：添加启动时配置的转换规则
            for (AnalyzerConfiguration configuration : configurations) {
                AgentBuilder.Transformer transformer = configuration.getTransformer();
                if (transformer != null) {
                    identified = build(identified, configuration.getMatcher(), transformer);
                } else {
                    // Such an assistant acts only on types the default matcher selects, not on any
                    // matcher of its own configuration.
                    defaultTransformer.addConditionBuilder(configuration.getAssistant());
                }
            }
            // 第二步：添加默认的转换规则，按照默认规则来完成监测
            build(identified, defaultMatcher, defaultTransformer)
                    .with(new FineAnalyzerTransformListener())
                    .installOn(instrumentation);
            // Set only after installOn returns, so a thrown error leaves the flag false.
            initialized = true;

            FineLoggerFactory.getLogger().info("Success to install instrumentation.");
        } catch (Throwable e) {
            FineLoggerFactory.getLogger().error("Failed to start fine analyzer, please check the tools.jar is in the classpath.");
            FineLoggerFactory.getLogger().warn(e.getMessage(), e);
        }
    }

    private static AgentBuilder.Identified.Extendable build(AgentBuilder.Identified.Extendable identified,
                                                            ElementMatcher.Junction matcher,
                                                            AgentBuilder.Transformer transformer) {
        // The first rule creates the builder together with the ignore rule; later rules extend
        // that same chain, keeping them in the order init adds them.
        if (identified == null) {
            return new AgentBuilder.Default()
                            .ignore(new AgentBuilder.RawMatcher() {
                                @Override
                                public boolean matches(TypeDescription typeDescription, ClassLoader classLoader, JavaModule javaModule, Class<?> aClass, ProtectionDomain protectionDomain) {
                                    // 忽略启动类加载器以及带 Ignore 注解的类加载器加载的类
                                    if (classLoader == null) {
                                        // A null loader stands for the bootstrap class loader.
                                        return true;
                                    }
                                    return classLoader.getClass().getAnnotation(Ignore.class) != null;
                                }
                            })
                            .type(matcher)
                            .transform(transformer);
        }
        return identified.type(matcher).transform(transformer);
    }

    /**
     * 通过两种方式获得 instrumentation 代理
     *
     * @return instrumentation
     */
    private static Instrumentation findInstrumentation() {
        // 通过jvm-agent获得代理，这种方式不需要attach动作
        try {
            // Succeeds only when an agent was already installed through ByteBuddyAgent; otherwise
            // it throws IllegalStateException and the attach path follows.
            return ByteBuddyAgent.getInstrumentation();
        } catch (IllegalStateException ignore) {
        }

        // agent获取失败，通过自带的attach工具或JDK中tools.jar进行attach获得代理
        try {
            // Tries EmbbedAttachmentProvider first and falls back to Byte Buddy's default
            // provider.
            return ByteBuddyAgent.install(
                    new ByteBuddyAgent.AttachmentProvider.Compound(
                            new EmbbedAttachmentProvider(),
                            ByteBuddyAgent.AttachmentProvider.DEFAULT
                    )
            );
        } catch (Throwable throwable) {
            FineLoggerFactory.getLogger().warn(throwable.getMessage(), throwable);
        }

        return null;
    }

    public static Instrumentation getInstrumentation() throws IllegalStateException {
        if (initialized) {
            return instrumentation;
        }

        throw new IllegalStateException("Instrumentation has not been installed.");
    }
}
