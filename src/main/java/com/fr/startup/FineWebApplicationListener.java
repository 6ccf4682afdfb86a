/*
 * When the container starts the web app, initializes and starts the application, registers
 * Spring's DispatcherServlet with the application context from the module tree, and then starts
 * the Spring starter. When the container destroys the context, it stops the application.
 */
package com.fr.startup;

import com.fr.module.ModuleRole;
import com.fr.third.springframework.web.context.WebApplicationContext;
import com.fr.third.springframework.web.servlet.DispatcherServlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRegistration;

/**
 * Starts the application when the servlet container starts the web app (WEB-INF/web.xml lists
 * it), and stops it when the container destroys the context.
 */
public class FineWebApplicationListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        FineWebApplicationStartup startup = FineWebApplicationStartup.getInstance();
        startup.init(context);
        startup.start();

        // The context is read from the module tree only after start() has run.
        WebApplicationContext wac = ModuleRole.ServerRoot.get().findSingleton(WebApplicationContext.class);
        ServletRegistration.Dynamic dispatcher = context.addServlet("dispatcher", new DispatcherServlet(wac));
        // Load-on-startup 1 makes the container initialize the dispatcher at deployment rather
        // than on the first request. Mapping "/" makes it the default servlet for any path no
        // other servlet claims.
        dispatcher.setLoadOnStartup(1);
        dispatcher.setAsyncSupported(true);
        dispatcher.addMapping("/");

        // The Spring starter is started last, after the dispatcher is registered.
        startup.getSpringStarter().start();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        FineWebApplicationStartup.getInstance().stop();
    }
}
