package com.fr.web.core.cluster.forward;

import com.fr.module.Activator;
import com.fr.web.core.cluster.pressure.ClusterNodePressureView;
import com.fr.web.core.cluster.pressure.NodePressureView;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;

/**
 * Puts the cluster forwarding filter in front of every request of the web app.
 */
public class ClusterForwardActivator extends Activator {

    private NodePressureView view;

    @Override
    public void start() {
        view = new ClusterNodePressureView();
        ServletContext context = findSingleton(ServletContext.class);
        // only a servlet container that is starting the web app takes a filter
        FilterRegistration.Dynamic registration = context == null ? null : context.addFilter("clusterForward", new ClusterForwardFilter(view));
        if (registration != null) {
            registration.addMappingForUrlPatterns(null, false, "/*");
        }
    }

    @Override
    public void stop() {
        view.close();
    }
}
