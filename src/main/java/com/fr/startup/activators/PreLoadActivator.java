/*
 * On module start, sets the build properties path, loads several singletons ahead of use, and
 * derives the web app name from the servlet context path when none is set yet. Stop does nothing.
 */
package com.fr.startup.activators;

import com.fr.general.Inter;
import com.fr.license.function.VT4FR;
import com.fr.module.Activator;
import com.fr.stable.BuildContext;
import com.fr.stable.ProductConstants;
import com.fr.stable.StringUtils;
import com.fr.stable.xml.StableXMLUtils;

import javax.servlet.ServletContext;

public class PreLoadActivator extends Activator {

    @Override
    public void start() {
        BuildContext.setBuildFilePath("/com/fr/stable/build.properties");
        Inter.getInstance();//先预加载国际化
        StableXMLUtils.load();//预加载StableXMLUtils
        checkWebAppName();
        VT4FR.values(); // 预加载VT4FR
    }

    @Override
    public void stop() {

    }

    private void checkWebAppName() {
        ServletContext servletContext = findSingleton(ServletContext.class);
        // Runs only when a ServletContext singleton is registered and no name is set, so an
        // existing name is never overwritten; for example "/webroot" becomes "webroot", while an
        // empty root path leaves the name null.
        if (servletContext != null && ProductConstants.getWebAppName() == null) {
            String contextPath = servletContext.getContextPath();
            if (StringUtils.isNotEmpty(contextPath)) {
                if (contextPath.startsWith("/")) {
                    contextPath = contextPath.substring(1);
                }
                ProductConstants.setWebAppName(contextPath);
            }
        }
    }
}
