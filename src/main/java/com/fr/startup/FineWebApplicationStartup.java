/*
 * Singleton lifecycle that boots the server module tree and prepares a Spring web context for the
 * servlet container, without starting it. init must record the ServletContext before start.
 * executeStart then publishes that context and the Spring context as singletons on the server root
 * module, starts the root, scans the packages the root lists, and wraps a ContextLoader in a
 * SpringStarter. Callers get that nested lifecycle from getSpringStarter and start it on their
 * own, which refreshes Spring and fires AFTER_RUN. Stop tears both down, Spring first.
 */
package com.fr.startup;

import com.fr.event.EventDispatcher;
import com.fr.module.Module;
import com.fr.module.ModuleContext;
import com.fr.module.ModuleRole;
import com.fr.runtime.FineRuntime;
import com.fr.stable.lifecycle.AbstractLifecycle;
import com.fr.stable.lifecycle.Lifecycle;
import com.fr.third.springframework.context.ConfigurableApplicationContext;
import com.fr.third.springframework.web.context.ContextLoader;
import com.fr.third.springframework.web.context.WebApplicationContext;
import com.fr.third.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import java.util.List;

import javax.servlet.ServletContext;

/**
 * FineWebApplicationStartup
 * 应用启动
 *
 */
class FineWebApplicationStartup extends AbstractLifecycle {

    private static final FineWebApplicationStartup INSTANCE = new FineWebApplicationStartup();

    static {
        // Static initializers run in textual order, so INSTANCE is constructed before
        // FineRuntime.start() runs, once per class load.
        FineRuntime.start();
    }

    private volatile ServletContext context;
    private volatile Module serverRoot;
    private volatile SpringStarter springStarter = null;

    static FineWebApplicationStartup getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first context is kept; later calls with another context are ignored until
     * executeStop clears it.
     */
    synchronized void init(ServletContext context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Returns null before start and after stop; the starter is created here but only started by
     * whoever fetches it.
     */
    synchronized Lifecycle getSpringStarter() {
        return springStarter;
    }

    @Override
    protected void executeStart() {

        System.getProperties().setProperty("java.net.preferIPv4Stack", "true");
        AnnotationConfigWebApplicationContext annotationConfigWebApplicationContext = new AnnotationConfigWebApplicationContext();
        annotationConfigWebApplicationContext.register(FineWebApplicationConfiguration.class);

        // The singletons are set before serverRoot.start() so that modules started under it can
        // look them up, as PreLoadActivator does with ServletContext.
        serverRoot = getServerModule();
        assert serverRoot != null;
        serverRoot.setSingleton(ServletContext.class, context);
        //注册Spring的WebApplicationContext
        serverRoot.setSingleton(WebApplicationContext.class, annotationConfigWebApplicationContext);
        //将AnnotationConfigWebApplicationContext也注册到ServerRoot中
        serverRoot.setSingleton(AnnotationConfigWebApplicationContext.class, annotationConfigWebApplicationContext);

        serverRoot.start();
        // The scan paths are read only after the module tree has started, and before the
        // ContextLoader refreshes the context.
        springScan(serverRoot.findMutable(ServerStartupKey.SPRING_SCAN_PATH), annotationConfigWebApplicationContext);

        springStarter = new SpringStarter(new ContextLoader(annotationConfigWebApplicationContext), this.context);
    }

    @Override
    protected void executeStop() {
        // Reverse of startup order: Spring is closed while the modules it may use are still
        // running.
        springStarter.stop();
        serverRoot.stop();
        springStarter = null;
        serverRoot = null;
        context = null;
    }

    /**
     * 没有根模块时，解析server-startup.xml作为新的根模块
     *
     * @return 服务器模块
     */
    private Module getServerModule() {
        // With no Root module present, server-startup.xml is parsed to create one; otherwise the
        // existing ServerRoot module is reused.
        if (!ModuleRole.Root.isNotAbsent()) {
            return ModuleContext.parseRoot("server-startup.xml");
        } else {
            return ModuleRole.ServerRoot.get();
        }
    }

    private void springScan(List<String> basePackages, AnnotationConfigWebApplicationContext context) {
        for (String path : basePackages) {
            context.scan(path);
        }
    }

    private static class SpringStarter extends AbstractLifecycle {


        private final ContextLoader springLoader;
        private final ServletContext context;

        private SpringStarter(ContextLoader springLoader, ServletContext context) {
            assert springLoader != null;
            assert context != null;
            this.springLoader = springLoader;
            this.context = context;
        }

        @Override
        protected void executeStart() {
            // The loader and context are published to SpringContext before AFTER_RUN fires, so
            // listeners of that event can reach them.
            WebApplicationContext wac = springLoader.initWebApplicationContext(context);
            SpringContext.setSpringLoader(springLoader);
            SpringContext.setWebApplicationContext((ConfigurableApplicationContext) wac);

            EventDispatcher.fire(FineWebApplicationEvent.AFTER_RUN);
        }

        @Override
        protected void executeStop() {
            // The static holders are cleared before the context is closed, so nothing fetches a
            // context that is shutting down.
            SpringContext.setSpringLoader(null);
            SpringContext.setWebApplicationContext(null);
            springLoader.closeWebApplicationContext(context);
        }
    }
}
